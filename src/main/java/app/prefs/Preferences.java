package app.prefs;

import android.content.Context;

import app.config.ConfigStore;
import app.util.DzApplication;

/**
 * A setting as the user last stored it under the resource's name, else its shipped value.
 */
public final class Preferences {

	public static final String FILE = "printer_settings";

	public static String getValue(int key) {
		Context context = DzApplication.getContext();
		if (context == null) return null;
		try {
			String name = context.getResources().getResourceEntryName(key);
			String value = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(name, null);
			return value != null ? value : ConfigStore.get(key);
		} catch (Throwable e) {
			return ConfigStore.get(key);
		}
	}
}
