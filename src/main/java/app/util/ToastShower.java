/*
 * Shows its toast only if it is still ToastUtils.currentToast, so a toast replaced or cancelled
 * before this runs stays hidden.
 */
package app.util;

import android.widget.Toast;

public final class ToastShower implements Runnable {
	@Override
	public final void run() {
		if (toast == ToastUtils.currentToast) {
			toast.show();
		}
	}

	public ToastShower(Toast toast) {
		this.toast = toast;
	}

	public Toast toast;
}
