/*
 * Shows one toast at a time. showMessage posts a ToastPoster to a shared handler, and showToast
 * cancels the previous toast, records the new one as currentToast, and posts a ToastShower and a
 * ToastChecker. The checker polls every 200 ms and clears currentToast once the toast's view
 * disappears or after 50 checks. All access to the current toast state is guarded by the
 * ToastUtils class lock.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import app.ui2.HandlerProvider;
import app.ui2.ViewUtils;

@SuppressLint("ShowToast")
public class ToastUtils {

	public static void showMessage(CharSequence message) {
		Context context = DzApplication.getContext();
		if (context != null) {
			HandlerProvider.getHandler().post(new ToastPoster(context, message, Toast.LENGTH_LONG, null));
		}
	}

	// Internal APIs.
	///////////////////////////////////////////////////////

	public static boolean cancelToast(Object arg) {
		Toast toast;
		synchronized (ToastUtils.class) {
			if (currentToast == null) {
				return false;
			}
			toast = currentToast;
			currentToast = null;
			currentToken = null;
		}
		// Toast.cancel runs directly on the main thread; from any other thread it is posted
		// through a ToastCanceller to the HandlerProvider handler.
		Looper myLooper = Looper.myLooper();
		if (myLooper == Looper.getMainLooper()) {
			toast.cancel();
		} else {
			HandlerProvider.getHandler().post(new ToastCanceller(toast));
		}
		return true;
	}

	public static Toast makeToast(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, null, duration);
		toast.setText(text);

		return toast;
	}

	public static void showToast(Toast toast, Object token) {
		if (toast == null) {
			return;
		}
		synchronized (ToastUtils.class) {
			// The class lock is reentrant, so cancelToast can take it again while it is already
			// held here.
			cancelToast(null);
			currentToast = toast;
			currentToken = token;
			final TextView textView = ViewUtils.findViewOfType(toast.getView(), TextView.class);
			if (textView != null) {
				textView.setGravity(Gravity.CENTER);
			}
			HandlerProvider.getHandler().post(new ToastShower(toast));
			// The first check runs after one second, which gives the toast time to appear before
			// polling starts.
			HandlerProvider.getHandler().postDelayed(new ToastChecker(toast), 1000L);
		}
	}

	public static Toast currentToast = null;
	public static Object currentToken = null;

	public static final DzLogger log = DzLogger.getLogger("DzCommon");

	/**
	 *
	 * Helper class to check if toast is canceled.
	 */
	public static final class ToastChecker implements Runnable {

		@Override
		public final void run() {
			synchronized (ToastUtils.class) {
				// A newer toast has replaced this one, so this one is cancelled and polling stops.
				if (toast != currentToast) {
					toast.cancel();
					return;
				}
				// A text toast on newer platforms has no view to watch; it is cleared at the timeout.
				boolean isShowing = toast.getView() != null && toast.getView().isShown();
				checkCount++;
				// Fifty checks at 200 ms, after the first one-second delay, bound polling to about
				// 11 seconds.
				if (checkCount > 50) {
					toast.cancel();
					currentToast = null;
					currentToken = null;
					log.logWarn("Toast checking timeout.");
					return;
				}
				// The state is cleared only on a change from showing to hidden, so a toast that
				// has not appeared yet is not taken for one that has closed.
				if (wasShowing && !isShowing) {
					currentToast = null;
					currentToken = null;
					log.logVerbose("Toast is hided.");
					return;
				}
				wasShowing = isShowing;

				HandlerProvider.getHandler().postDelayed(this, 200L);
			}

		}

		public ToastChecker(Toast toast) {
			this.toast = toast;

			wasShowing = false;
			checkCount = 0;
		}

		public Toast toast;
		public boolean wasShowing;
		public int checkCount;
	}

}
