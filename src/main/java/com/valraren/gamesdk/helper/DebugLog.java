package com.valraren.gamesdk.helper;

import android.util.Log;

/**
 * DebugLog class. Wrapper for the logging system. Use these methods instead of {@link Log} -- these
 * wrappers will make it easy to disable all logs system-wide (e.g. for release mode), and will also
 * ensure that tags have proper size to be valid for Android application.
 *
 */
public class DebugLog {

    /**
     * All logs or any level >= to this level will be logged (if the current logging level
     * allows it). Must be one of the {@link Log} level constants.
     */
    public static int logLevel = Log.DEBUG;
    /**
     * This compares two equal literals, so isDebug always starts as false and logDebug prints
     * nothing unless the field is changed at runtime.
     */
    public static boolean isDebug = !"release".equalsIgnoreCase("release");
    private static final int PREFIX_LENGTH = "iosched_".length();

    /**
     * Prepends "iosched_" to the given tag, but ensuring that the resulting tag does not exceed 23
     * characters (the maximum size for an Android application log tag).
     *
     * @param tag Tag to update.
     * @return Updated tag, prepended with "iosched_".
     */
    public static String prefixTag(String tag) {
        // The limit is 23 characters and the prefix is 8, so a tag longer than 15 is cut. The cut
        // keeps 14 characters, giving a 22-character result. For example, a 20-character tag
        // becomes "iosched_" plus its first 14 characters.
        if (tag.length() > 23 - PREFIX_LENGTH) {
            return "iosched_" + tag.substring(0, 23 - PREFIX_LENGTH - 1);
        } else {
            return "iosched_" + tag;
        }
    }

    /**
     * Prefixes the receiving class's name to the "iosched_" prefix, ensuring that the resulting tag
     * does not exceed 23 characters (the maximum size permitted for Android application logs).
     *
     * @param clazz Class whose simple name is used as the tag.
     * @return the given tags with the addition of "iosched".
     */
    public static String tagFor(Class clazz) {
        return prefixTag(clazz.getSimpleName());
    }

    /**
     * Sends a debug message to the system log, if logging has been enabled and if the log level
     * allows it.
     *
     * @param tag     Tag for the message.
     * @param message The message to be sent.
     */
    public static void logDebug(String tag, String message) {
        // Both the isDebug switch and the level must allow it; a logLevel above DEBUG suppresses
        // output.
        if (isDebug && logLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }
}
