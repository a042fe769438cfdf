/*
 * Writes tagged, timestamped log lines to standard output and appends them to a per-name text file
 * under a relative uhfLog directory. Output depends on the level and debug flag read from
 * LogUtility. Each log method builds the line, prints it, then passes it to a synchronized
 * appender that creates the directory and file on demand before writing.
 */
package com.rscja.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class UhfLogger {

	public UhfLogger(String name) {
		// The field initializer leaves this null, so each new instance sets its own path here; for
		// example, name "reader" gives uhfLog/uhfLog_reader.txt relative to the working directory.
		if (logFile == null) {
			logFile = new File("uhfLog/" + "uhfLog_" + name + ".txt");
			if(logFile!=null)
				System.out.println("log file="+logFile.getAbsolutePath());
		}
	}
	
	public final void logInfo(String tag, String text) {
		// Info lines need level 2 or higher plus debug enabled; logDebug below checks only the
		// debug flag.
		if(LogUtility.getLevel()<2)
			return;
		if (LogUtility.isDebug()) {
			text = UhfLogger.currentTimestamp() + "  " + tag + "==>" + text + "\r\n";
			System.out.println(text);
			appendToFile(text, true);
		}
	}

	public final void logDebug(String tag, String text) {
		if (LogUtility.isDebug()) {
			text = currentTimestamp() + "  " + tag + "==>" + text + "\r\n";
			System.out.println(text);
			appendToFile(text, true);
		}
	}

	public final void logWarn(String tag, String text) {
		if(LogUtility.getLevel()<3)
			return;
		if (LogUtility.isDebug()) {
			text = UhfLogger.currentTimestamp() + "  " + tag + "==>" + text + "\r\n";
			System.out.println(text);
			appendToFile(text, true);
		}
	}

	public final void logVerbose(String tag, String text) {
		if(LogUtility.getLevel()<4)
			return;
		if (LogUtility.isDebug()) {
			text = UhfLogger.currentTimestamp() + "  " + tag + "==>" + text + "\r\n";
			System.out.println(text);
			appendToFile(text, true);
		}
	}

	public final void info(String tag, String text) { logInfo(tag, text); }

	public final void debug(String tag, String text) { logDebug(tag, text); }

	public final void warn(String tag, String text) { logWarn(tag, text); }

	public final void verbose(String tag, String text) { logVerbose(tag, text); }

	private static String currentTimestamp() {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe; SSS is
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		Date now = new Date(System.currentTimeMillis());

		return sdf.format(now);
	}

	private File logFile = null;

	/**
	 * Synchronized so concurrent calls on one instance don't interleave writes; I/O failures are
	 * printed and swallowed.
	 */
	private synchronized void appendToFile(String text, boolean bCover) {
		if (text.isEmpty())
			return;

		if (!logFile.getParentFile().exists()) {
			try {
				logFile.getParentFile().mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!logFile.exists()) 
		{
			try 
			{
				logFile.createNewFile();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			// always appends, whatever bCover says
			fos = new FileOutputStream(logFile, true);
			fos.write(text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e0) {
			}
		}
	}
}
