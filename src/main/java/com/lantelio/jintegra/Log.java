package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging facility: writes messages through a Logger to a stream or a log
 * file.
 */

public final class Log {
	static Class loggerClassA = Log.class, loggerClassB = Logger.class;

	private static Logger logger = (Logger) Manager.get(
			(Log.loggerClassA == null ? (Log.loggerClassA = loadClass(decodeText(""))): Log.loggerClassA),
			(Log.loggerClassB == null ? (Log.loggerClassB = loadClass(decodeText(""))): Log.loggerClassB));

	final static int LEVEL_ERROR = 0;
	final static int LEVEL_WARN = 1;
	final static int LEVEL_INFO = 2;
	final static int LEVEL_DEBUG = 3;

	final static String[] levelPrefixes = new String[] { "", decodeText(""), decodeText(""), decodeText("") };
	final static String[] levelNames = new String[] { decodeText(""), decodeText(""), decodeText(""),
			decodeText("") };

	static SimpleDateFormat dateFormat = new SimpleDateFormat(decodeText(""));

	final static boolean debugEnabled = false, traceEnabled = false || debugEnabled;

	static int level = 3;
	static long flushInterval = 0, messageCount = 0;
	static String logFileName;
	static boolean memoryReporting = SystemSettings.isMemoryLoggingEnabled();

	public static int flowState;

	// Get level and where output goes
	static {
		// Java console or a log file?
		String logFile = SystemSettings.getLogFile();
		int logLevel = SystemSettings.getLogLevel();
		flushInterval = SystemSettings.getFlushInterval();
		if (logLevel != 0) {
			if (logFile != null) {
				logImmediately(logLevel, logFile);
				if (Dispatch.controlFlag)
					logImmediately(logLevel, System.err);
			} else
				logImmediately(logLevel, System.err);
		}
	}

	static boolean isVerbose() {
		return level >= LEVEL_DEBUG;
	}

	/**
	 * Turn on logging and direct it to a log file.
	 * 
	 * @param newLevel
	 *            one of Log's LEVEL constants
	 * @param logFile
	 *            name of the log file
	 */
	public static void logImmediately(int newLevel, String logFile) {
		logFileName = logFile;
		try {

			// If the system is automatically flushing logs insert a
			// timestamp into the filename
			if (flushInterval != 0 || SystemSettings.isTimestampedLogFile()) {
				// Construct the base filename and extension ourselves so we
				// can append a timestamp
				int dotPosition = logFile.lastIndexOf('.');
				if (dotPosition >= 0) {
					String fileExtension = logFile.substring(dotPosition);
					logFile = logFile.substring(0, dotPosition)
							+ timestamp() + fileExtension;
				}
			}
			debugOutput(decodeText("") + logFile);

			logImmediately(newLevel, new PrintStream(new FileOutputStream(logFile)));
		} catch (IOException e) {
			System.err.println(ErrorMessages.translate(
					ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
		}
	}
	
	/**
	 * Create a timestamp to insert into a log file name.
	 * 
	 * @return timestamp
	 */
	private static String timestamp() {
		SimpleDateFormat format = new SimpleDateFormat(decodeText(""));
		return format.format(new Date());
	}

	/**
	 * Turn on logging and direct it to an existing PrintStream.
	 * 
	 * @param newLevel
	 *            one of Log's LEVEL constants
	 * @exception RuntimeException
	 *                if the level is out of range
	 */
	public synchronized static void logImmediately(int newLevel,
			PrintStream printStream) {
		if (newLevel < LEVEL_ERROR || newLevel > LEVEL_DEBUG)
			throw new RuntimeException(
					ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);

		if (printStream == System.err)
			debugOutput(decodeText(""));
		if (printStream == System.out)
			debugOutput(decodeText(""));

		level = newLevel;
		logger.suggestOutput(printStream);
		logger.println(2, decodeText("") + Banner.versionTitle + decodeText("")
				+ new Date() + decodeText("") + level + decodeText("")
				+ levelNames[level] + "");

		logger.println(2, decodeText("") + Dispatch.versionInfo);
		try {
			ClassLoader cl = new Object().getClass().getClassLoader();
			logger.println(
					2,
					decodeText("")
							+ (cl == null ? decodeText(""): cl));
		} catch (Throwable t) {
			logger.println(2, decodeText(""));
		}

		// Get some handy system info
		try {
			logger.println(2, decodeText("") + System.getProperty(decodeText("")));
			logger.println(2, decodeText("") + System.getProperty(decodeText("")));
			logger.println(2, decodeText("") + System.getProperty(decodeText("")));
			logger.println(2, decodeText("") + System.getProperty(decodeText("")));
			logger.println(2, decodeText("") + System.getProperty(decodeText(""))
					+ "" + System.getProperty(decodeText("")) + ""
					+ System.getProperty(decodeText("")));
		} catch (Throwable t) {
			logger.println(2, decodeText(""));
		}
	}

	/**
	 * Log a message at level 1.
	 * 
	 * @param message
	 *            the message to log
	 */
	static void logInfo(final String message) {
		log(1, message);
	}

	static void debugOutput(String text) {
	}

	/**
	 * Format the current stack trace and pass it to debugOutput.
	 */
	public static void printStackTrace() {
		try {
			throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			e.printStackTrace(pw);
			pw.flush();
			debugOutput(writer.toString());
		}
	}

	/**
	 * Format the given stack trace and pass it to debugOutput.
	 * 
	 * @param throwable
	 */
	public static void printStackTrace(final Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		throwable.printStackTrace(pw);
		pw.flush();
		debugOutput(writer.toString());
	}

	private synchronized static void flushIfDue() {
		// Reopen the log file every flushInterval messages
		messageCount++;

		if (messageCount >= flushInterval) {
			messageCount = 0;
			logImmediately(level, logFileName);
		}
	}

	/**
	 * Print a message to the log if logging is on at the given level.
	 * 
	 * @param logLevel
	 *            one of Log's LEVEL constants
	 * @param message
	 *            the message to log
	 */
	public static void log(final int logLevel, final String message) {

		if (logger == null || level < logLevel)
			return;

		if (flushInterval != 0)
			flushIfDue();

		String memory = memoryReporting ? decodeText("")
				+ Runtime.getRuntime().freeMemory() + "" : "";
		logger.println(logLevel, System.currentTimeMillis() + memory + " "
				+ levelPrefixes[logLevel] + message);
	}

	/**
	 * Flush the logging stream.
	 */
	public static void flush() {
		logger.flush();
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= ((i % 5 == 0) ? 47: ((i % 5 == 1) ? 127
					: ((i % 5 == 2) ? 56: ((i % 5 == 3) ? 76: 39))));
		return new String(chars);
	}
}
