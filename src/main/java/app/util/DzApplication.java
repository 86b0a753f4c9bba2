package app.util;

import android.content.Context;

import app.ui2.WindowInspector;

/**
 * The application's context, target SDK and whether one of its windows is on screen.
 */
public final class DzApplication {

	public enum ScreenState {
		Visible, Invisible
	}

	public static Context context;

	/** The context set by the host, else the running application. */
	public static Context getContext() {
		if (context != null) {
			return context;
		}
		try {
			Object app = Reflect.invokeMethod(Reflect.findMethod(Class.forName("android.app.ActivityThread"), "currentApplication"), null);
			return app instanceof Context ? (Context) app : null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getTargetSdkVersion() {
		Context ctx = getContext();
		return ctx == null ? 0 : ctx.getApplicationInfo().targetSdkVersion;
	}

	public static ScreenState getScreenState() {
		WindowInspector.ViewInfo info = WindowInspector.getTopViewInfo();
		return info != null && info.appVisible ? ScreenState.Visible : ScreenState.Invisible;
	}
}
