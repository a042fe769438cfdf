package internal.common.util.log;

import com.rscja.utility.LogUtility;

/**
 * Logs a message followed by a value.
 */
public class LogFormatter {
    public static void logValue(String msg, int value, String tag) {
        LogUtility.myLogDebug(tag, msg + value);
    }
}
