/*
 * Reaches the application context through DzApplication and reports whether the device has
 * Bluetooth LE; false without a context.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppContext {

	public static Context getContext() {
		return DzApplication.getContext();
	}

	public static boolean hasBluetoothLe() {
		Context ctx = getContext();
		return ctx != null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
