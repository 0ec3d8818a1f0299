/*
 * Thin gate over android.util.Log, where each level owns one bit of the mask sDebugLevel. A
 * message reaches Log only when its bit is set and neither tag nor message is null. The
 * three-argument overloads prefix the message with "[category] " and pass it to the two-argument
 * form of the same level, so they share its null check and mask test.
 */
package com.melrolia.stbmonitor.utility;

import android.util.Log;

public class DLog {

	public static final String DEBUG_LEVEL_SYSTEM_PROPERTY = "persist.stbmonitor.log.level";
	public static final int DEFAULT_DEBUG_LEVEL = 0x0000000F;
	public static final int E_LEVEL = 0x00000008;
	public static final int W_LEVEL = 0x00000004;
	public static final int I_LEVEL = 0x00000002;
	public static final int D_LEVEL = 0x00000001;
	public static final int V_LEVEL = 0x00000010;
	/**
	 * Read on every call, so changes take effect at once; e.g. assigning 0x0C (E|W) silences info
	 * and debug, and 0x1F enables all five levels.
	 */
	public static int sDebugLevel = DEFAULT_DEBUG_LEVEL;

	public static void e(final String tag, final String msg) {

		// Null arguments are dropped silently instead of reaching Log.
		if (tag == null || msg == null) {
			return;
		}

		// With the default mask, 0x0F & 0x08 == 0x08, so errors are logged.
		if ((sDebugLevel & E_LEVEL) == E_LEVEL) {
			Log.e(tag, msg);
		}
	}

	public static void e(final String tag, final String category, final String msg) {
		if (tag == null || category == null || msg == null) {
			return;
		}
		// Example: category "net" and msg "down" log as "[net] down".
		e(tag, "[" + category + "] " + msg);
	}

	/**
	 * Send a {@link Log#WARN} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void w(final String tag, final String msg) {

		if (tag == null || msg == null) {
			return;
		}

		if ((sDebugLevel & W_LEVEL) == W_LEVEL) {
			Log.w(tag, msg);
		}
	}

	public static void w(final String tag, final String category, final String msg) {
		if (tag == null || category == null || msg == null) {
			return;
		}
		w(tag, "[" + category + "] " + msg);
	}

	/**
	 * Send an {@link Log#INFO} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(final String tag, final String msg) {

		if (tag == null || msg == null) {
			return;
		}

		if ((sDebugLevel & I_LEVEL) == I_LEVEL) {
			Log.i(tag, msg);
		}
	}

	public static void i(final String tag, final String category, final String msg) {
		if (tag == null || category == null || msg == null) {
			return;
		}
		i(tag, "[" + category + "] " + msg);
	}

	/**
	 * Send a debug log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(final String tag, final String msg) {

		if (tag == null || msg == null) {
			return;
		}

		if ((sDebugLevel & D_LEVEL) == D_LEVEL) {
			Log.d(tag, msg);
		}
	}

	public static void d(final String tag, final String category, final String msg) {
		if (tag == null || category == null || msg == null) {
			return;
		}
		d(tag, "[" + category + "] " + msg);
	}
	
	/**
	 * Send a {@link Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void v(final String tag, final String msg) {

		if (tag == null || msg == null) {
			return;
		}

		// With the default mask, 0x0F & 0x10 is 0, so this branch is skipped.
		if ((sDebugLevel & V_LEVEL) == V_LEVEL) {
			Log.v(tag, msg);
		}
	}
}
