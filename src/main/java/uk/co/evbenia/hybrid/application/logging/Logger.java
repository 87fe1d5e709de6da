package uk.co.evbenia.hybrid.application.logging;

/** Logger.
 * 
 * Central entry point for application logging; calls are currently no-ops.
 * 
 * 
 */

public class Logger {
    public static void log(final String tag, final String message) {
    }

    /**
     * The level is accepted but ignored, like every other call here.
     */
    public static void log(final String tag, final String message, final int level) {
    }
}
