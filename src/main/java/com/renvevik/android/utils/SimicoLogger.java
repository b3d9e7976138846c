/*
 * Forwards messages to android.util.Log at each level, under the SIMICO tag or a caller's tag in
 * infoTagged, only while debugEnabled is true.
 */
package com.renvevik.android.utils;

import android.util.Log;

public class SimicoLogger {
	public static final String LOG_TAG = "SIMICO";
    /**
     * Public and mutable, so setting it to false silences every method here at once.
     */
    public static boolean debugEnabled = true;
    /**
     * Print a debug message.
     * @param message String to be printed.
     */
    public static final void debug(String message)
    {
        if (debugEnabled)
        {
            Log.d(LOG_TAG, message);
        }
    }
    public static final void error(String message)
    {
        if (debugEnabled)
        {
            // Joining with an empty string turns a null message into the text "null"; the other
            // methods pass the message as given.
            Log.e(LOG_TAG, "" + message);
        }
    }

    /**
     * Print an info message.
     */
    public static final void info(String message)
    {
        if (debugEnabled)
        {
            Log.i( LOG_TAG, message);
        }
    }
    public static final void infoTagged(String tag, String message)
    {
        if (debugEnabled)
        {
            // The caller's tag is used instead of LOG_TAG, so these lines do not show up under a
            // SIMICO filter.
            Log.i( tag, message);
        }
    }

    /**
     * Print a verbose message.
     */
    public static final void verbose(String message)
    {
        if (debugEnabled)
        {
            Log.v( LOG_TAG, message );
        }
    }

    /**
     * Print a warning message.
     */
    public static final void warn(String message)
    {
        if (debugEnabled)
        {
            Log.w( LOG_TAG, message );
        }
    }
}
