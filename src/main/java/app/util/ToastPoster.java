/*
 * Runnable that builds a text toast from its stored context, message and duration, then hands it
 * to ToastUtils.showToast, which replaces any current toast and records the token.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastPoster implements Runnable {
	@Override
	public final void run() {
		Toast toast = ToastUtils.makeToast(context, message, duration);
		ToastUtils.showToast(toast, token);
	}

	public ToastPoster(Context context, CharSequence message, int duration, Object token) {
		this.context = context;
		this.message = message;
		this.duration = duration;
		this.token = token;
	}

	public Object token;
	public int duration;
	public CharSequence message;
	public Context context;
}
