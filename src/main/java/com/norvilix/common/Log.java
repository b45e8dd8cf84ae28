package com.norvilix.common;

/**
 * The app's logging: messages go to android.util.Log at info level.
 */
public class Log {
	public static void info(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
