/*
 * Static logging helper. The myLog* methods print a tag==>message line to standard output and pass
 * the same tag and message to writeLog, which appends a timestamped, prefixed line to the shared
 * file only while isWriteLog is set. The debug flag gates myLogDebug and myLogInfo, while myLogErr
 * and myLogV always print. setWriteLog replaces the write switch, prefix and file together, and
 * every file write goes through the synchronized WriterFile.
 */
package com.rscja.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtility {

	private static String logPrefix = "CW_API_";
	private static boolean debug = false;//默认关闭
	private static boolean isWriteLog = false;
	public static File file = new File("uhfLog.txt");

	private static int _level = 2;

	/**
	 * 设置等级，取值限制在0到4之间
	 */
	public static void setLevel(int level) {
		// Clamps the level into 0..4, so 7 becomes 4 and -1 becomes 0.
		if (level > 4) {
			_level = 4;
		} else if (level < 0) {
			_level = 0;
		} else {
			_level = level;
		}
	}

	public static int getLevel() {
		return _level;
	}

	/**
	 * 用于调试的开关，debug==true时才会输出调试日志
	 */
	public static boolean isDebug() {
		return debug;
	}

	/**
	 * 设置日志开关
	 */
	public static void setDebug(boolean debug) {
		LogUtility.debug = debug;
	}

	/**
	 * Call this before logging if log lines should reach a file; WriterFile creates the new file
	 * on the first write.
	 */
	public static void setWriteLog(boolean writeLog, String logPrefixString, String testFileName){
		isWriteLog = writeLog;
		logPrefix = logPrefixString;
		file = new File(testFileName);
	}

	/**
	 * 写日志，debug模式才会输出日志
	 *
	 * @param tag
	 * @param msg
	 */
	public static void myLogDebug(String tag, String msg) {
        if (debug) {
			// Only this console line carries the timestamp; writeLog builds its own line with a
			// timestamp and the prefixed tag.
			String logContent = getDateTime() + "  " + tag + "==>" + msg + "\r\n";
			System.out.println(logContent);
			writeLog(tag, msg);
        }
    }

	/**
	 * 写错误日志
	 *
	 * @param tag
	 * @param msg
	 */
	public static void myLogErr(String tag, String msg) {
		System.out.println(tag + "==>" + msg);
		writeLog(tag, msg);
    }

	public static void myLogV(String tag, String msg) {
		System.out.println(tag + "==>" + msg);
		writeLog(tag, msg);
	}

	public static void myLogInfo(String tag, String msg) {
		if (debug) {
			System.out.println(tag + "==>" + msg);
			writeLog(tag, msg);
		}
	}
	private static String getTAG(String tag) {
		String tmp = "";
		if (tag != null && tag.length() > 0) {
			tmp = logPrefix + tag;
		} else {
			tmp = logPrefix;
		}
		// Prefix plus tag is cut to 23 characters, so with the default CW_API_ (7 characters) a
		// 20-character tag keeps only its first 16.
		if (tmp.length() > 23)
			tmp = tmp.substring(0, 23);
		return tmp;
	}

	private static synchronized void writeLog(String tag, String content) {
		if (isWriteLog) {
			WriterFile(getDateTime() + "  " + getTAG(tag) + "==>" + content + "\r\n", true);
		}
	}

	private static String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/**
	 * @param str
	 *            写入的内容
	 * @param isCover
	 *            true.继续写; false.覆盖原来的内容
	 */
	public synchronized static void WriterFile(String str, boolean isCover) {
		// An empty string returns at once, so the file is neither created nor opened.
		if (str.isEmpty()) {
			return;
		}

		FileOutputStream fos = null;
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The second argument is the FileOutputStream append flag, so true adds to the end of
			// the file and false truncates it first.
			fos = new FileOutputStream(file, isCover);
			fos.write(str.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

}
