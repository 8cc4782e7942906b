/*
 * Routes debug, error, info and warning messages to android.util.Log on Android, or to standard
 * output elsewhere. Two static flags set during class initialisation decide this. shouldEnable
 * detects the runtime and then forces debugable to false, so every method does nothing until
 * debugable is set to true from outside.
 */
package com.gardevo.eva.utils;

import android.util.Log;

/**
 * Log wrapper that replaces normal Log.<action> methods to handle the
 * environment (SDK or Android).
 *
 */
public abstract class LogWrapper {
	/**
	 * Master switch checked first by every method, and reset to false by each call to
	 * shouldEnable.
	 */
	public static boolean debugable;
	/**
	 * Chooses between Log and System.out; the shouldEnable call in the static block overwrites
	 * this default.
	 */
	public static boolean onAndroid = true;
	
	static {
		shouldEnable();
	}
	
	public static void d(String tag, String msg) {
		// Debug messages are dropped on Android even when debugable is true.
		if (debugable && !onAndroid) {
			System.out.println(String.format("%s : %s", tag, msg));
		}
	}

	public static void d(String tag, String msg, Throwable t) {
		if (debugable && !onAndroid) {
			System.out.println(String.format("%s : %s", tag, msg));
			// printStackTrace writes to standard error, not to the standard output used for the
			// message.
			t.printStackTrace();
		}
	}

	public static void e(String tag, String msg) {
		if (debugable) {
			if (onAndroid) {
				Log.e(tag, msg);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
			}
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (debugable) {
			if (onAndroid) {
				Log.e(tag, msg, t);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
				t.printStackTrace();
			}
		}
	}

	public static void i(String tag, String msg) {
		if (debugable) {
			if (onAndroid) {
				Log.i(tag, msg);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
			}
		}
	}

	public static void i(String tag, String msg, Throwable t) {
		if (debugable) {
			if (onAndroid) {
				Log.i(tag, msg, t);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
				t.printStackTrace();
			}
		}
	}

	public static void w(String tag, String msg) {
		if (debugable) {
			if (onAndroid) {
				Log.w(tag, msg);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
			}
		}
	}

	public static void w(String tag, String msg, Throwable t) {
		if (debugable) {
			if (onAndroid) {
				Log.w(tag, msg, t);
			} else {
				System.out.println(String.format("%s : %s", tag, msg));
				t.printStackTrace();
			}
		}
	}

	public static void shouldEnable() {

		try {
			String vendor = System.getProperty("java.vendor");
			// A missing java.vendor property yields false here.
			onAndroid = vendor != null && vendor.contains("ndroid");
		} catch (Exception ex) {
			// Reading a system property can throw SecurityException; in that case the runtime is
			// treated as not Android.
			onAndroid = false;
		}

		// Logging is disabled
		debugable = false;
	}
}
