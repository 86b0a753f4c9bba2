/*
 * Named loggers that forward messages to android.util.Log only when a message's priority is at or
 * above the logger's level. Each new instance is pushed onto a static singly linked list through
 * head and next. It is also registered in a static map keyed by the upper-cased tag, so getLogger
 * hands back one shared instance per tag whatever its case. The format variants call String.format
 * only after the level check passes, so disabled messages are never built.
 */
package app.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Log utility for debugging.
 */
@SuppressLint("DefaultLocale")
public final class DzLogger {

	public DzLogger(String tag, int level) {
		this.tag = tag;
		this.level = level;

		// Prepends this instance, so the newest logger becomes head and links to the one created
		// before it.
		next = head;
		head = this;

		// A later logger with the same tag, in any letter case, replaces the earlier one in the
		// map.
		instances.put(tag.toUpperCase(), this);
	}

	public static DzLogger head;

	/**
	 * Level given to loggers created by getLogger; 1 is below Log.VERBOSE (2), so every priority
	 * is enabled.
	 */
	public static int defaultLevel = 1;

	public static DzLogger getLogger(String tag) {
		int level = defaultLevel;
		String key = tag.toUpperCase();
		DzLogger logger;
		if (instances.containsKey(key)) {
			logger = instances.get(key);
		} else {
			logger = new DzLogger(tag, level);
		}
		return logger;
	}

	public DzLogger next;
	public final String tag;
	public static Map<String, DzLogger> instances = new HashMap<String, DzLogger>();
	public int level;

	public final boolean isVerboseEnabled() {
		// A lower level means more output; for example, a level of Log.WARN (5) enables only warn
		// and error messages.
		return level <= Log.VERBOSE;
	}

	public final void logVerbose(String message) {
		if (isVerboseEnabled()) {
			Log.v(tag, message);
		}
	}

	public final void logVerboseFormat(String format, Object... args) {
		if (isVerboseEnabled()) {
			Log.v(tag, String.format(format, args));
		}
	}

	public final boolean isDebugEnabled() {
		return level <= Log.DEBUG;
	}

	public final void logDebug(String message) {
		if (isDebugEnabled()) {
			Log.d(tag, message);
		}
	}

	public final boolean isInfoEnabled() {
		return level <= Log.INFO;
	}

	public final void logInfo(String message) {
		if (isInfoEnabled()) {
			Log.i(tag, message);
		}
	}

	public final void logInfoFormat(String format, Object... args) {
		if (isInfoEnabled()) {
			Log.i(tag, String.format(format, args));
		}
	}

	public final boolean isWarnEnabled() {
		return level <= Log.WARN;
	}

	public final void logWarn(String message) {
		if (isWarnEnabled()) {
			Log.w(tag, message);
		}
	}

	public final void logWarnFormat(String format, Object... args) {
		if (isWarnEnabled()) {
			Log.w(tag, String.format(format, args));
		}
	}

	public final boolean isErrorEnabled() {
		return level <= Log.ERROR;
	}

	public final void logError(String message) {
		if (isErrorEnabled()) {
			Log.e(tag, message);
		}
	}

	public final void logErrorFormat(String format, Object... args) {
		if (isErrorEnabled()) {
			Log.e(tag, String.format(format, args));
		}
	}

}
