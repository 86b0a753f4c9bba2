package app.config;

import android.content.Context;
import android.util.TypedValue;

import app.util.DzApplication;

/**
 * Settings shipped as resources, read by resource id as text.
 */
public final class ConfigStore {

	/** Null when there is no context or no such resource. */
	public static String get(int key) {
		Context context = DzApplication.getContext();
		if (context == null) return null;
		try {
			TypedValue value = new TypedValue();
			context.getResources().getValue(key, value, true);
			CharSequence text = value.coerceToString();
			return text == null ? null : text.toString();
		} catch (Throwable e) {
			return null;
		}
	}
}
