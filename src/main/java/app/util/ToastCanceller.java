/*
 * Runnable that cancels its stored toast, posted so the cancel runs on the handler's thread.
 */
package app.util;

import android.widget.Toast;

public final class ToastCanceller implements Runnable {
	@Override
	public final void run() {
		toast.cancel();
	}

	public ToastCanceller(Toast toast) {
		this.toast = toast;
	}

	public Toast toast;
}
