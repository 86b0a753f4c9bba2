/*
 * Checks a set of runtime permissions and, if one is missing, asks the activity to request them
 * with a PermissionCallback that carries the rationale flag, the reason messages and the
 * requester. Before Android M permissions are granted at install time, so a missing one only shows
 * its reason as a toast and stops.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.ui2.BaseActivity;
import app.ui2.ResourceUtils;

/**
 *
 * Requests permissions through an activity.
 */
@SuppressLint("NewApi")
public abstract class PermissionRequester {

	public static void requestPermissionsWithCodes(BaseActivity activity, String[] permissions, int[] reasons,
			PermissionRequester requester) {
		// With no reasons the request goes ahead without messages; otherwise each resource id
		// becomes its string at the same index.
		if (reasons == null || reasons.length <= 0) {
			requestPermissions(activity, permissions, null, null);
			return;
		}
		String[] msgs = new String[reasons.length];
		for (int i = reasons.length - 1; i >= 0; --i) {
			msgs[i] = ResourceUtils.getString(reasons[i]);
		}
		requestPermissions(activity, permissions, msgs, null);
	}

	/**
	 * Requests the permission through {@code activity} from system.
	 */
	@SuppressLint("NewApi")
	public static void requestPermissions(BaseActivity activity, String[] permissions, String[] reasons,
			PermissionRequester requester) {
		if (permissions == null || permissions.length <= 0) {
			return;
		}
		// The loop body runs once, and break serves as an early exit to the end.
		do {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					for (int i = 0; i < permissions.length; i++) {
						if (activity.checkCallingOrSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
							// reasons is indexed by permission position, so it must be at least as
							// long as permissions.
							if (reasons != null && !TextUtils.isEmpty(reasons[i])) {
								ToastUtils.showMessage(ResourceUtils.applyStyle(
										StyleIds.themeLight,
										reasons[i]));
							}
							return;
						}
					}
					break;
				}
				int i;
				for (i = 0; i < permissions.length; i++) {
					int permissionResult;
					// Apps targeting below M are checked through PermissionChecker, which also
					// takes app-op restrictions into account.
					if (DzApplication.getTargetSdkVersion() >= Build.VERSION_CODES.M) {
						permissionResult = activity.checkSelfPermission(permissions[i]);
					} else {
						permissionResult = androidx.core.content.PermissionChecker.checkSelfPermission(activity, permissions[i]);
					}
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						break;
					}
				}
				if (i >= permissions.length) {
					break;
				}
				// The rationale flag comes from the first denied permission only, while the
				// request covers the whole array.
				boolean showRational = activity.shouldShowRequestPermissionRationale(permissions[i]);
				activity.requestPermissionsWithCallback(
						permissions,
						new PermissionCallback(showRational, activity, reasons, requester));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		} while (true);
	}

}
