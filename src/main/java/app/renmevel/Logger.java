/*
 * Formats error and info messages and sends them to logcat and to a log file on external storage,
 * each sink behind a static switch. An error goes to every sink whose switch is on. Info is logged
 * only when debugEnabled is on, and reaches the file only if fileLogEnabled is also on.
 * writeToFile creates the file with a header line on first use and appends one timestamped line
 * per call.
 */
package app.renmevel;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

@SuppressLint("SdCardPath")
public class Logger {

	/**
	 * Both switches start off, so nothing is logged until code sets them.
	 */
	public static boolean debugEnabled = false;
	public static boolean fileLogEnabled = false;

	public static void logError(String className, String method, String error) {

		StringBuilder logMessage = new StringBuilder();
		logMessage.append("Class: " + className + " | ");
		logMessage.append("Method: " + method + " | ");
		logMessage.append("Error: " + error);

		if (debugEnabled) {
			Log.e(className, logMessage.toString());
		}

		if (fileLogEnabled) {
			writeToFile(logMessage.toString());
		}

	}

	public static void logInfo(String className, String method, String info) {

		if (debugEnabled) {

			StringBuilder logMessage = new StringBuilder();
			// Unlike logError, the class name appears only as the logcat tag, so file lines for
			// info carry no class.
			logMessage.append("Method: " + method + " | ");
			logMessage.append("Info: " + info);

			Log.i(className, logMessage.toString());

			if (fileLogEnabled) {
				writeToFile(logMessage.toString());
			}
		}
	}

	public static void writeToFile(String msg) {
		// Does nothing when AppUtils reports external storage unavailable.
		if (AppUtils.isExternalStorageAvailable(true)) {

			new File("/sdcard/.data/").mkdirs();
			File filename = new File("sdcard/.data/log.file");

			// A newly created file gets a header line before its first entry.
			if (filename.exists() == false) {
				try {
					filename.createNewFile();

					BufferedWriter outputStream = new BufferedWriter(new FileWriter(filename, true));
					outputStream.append("DealsLocator");
					outputStream.newLine();
					outputStream.close();

				} catch (IOException e) {
					if (AppConfig.debug) {
						e.printStackTrace();
					}
				}
			}

			Calendar today = Calendar.getInstance();
			int year = today.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so a date in March is written with month 2.
			int month = today.get(Calendar.MONTH);
			int day = today.get(Calendar.DATE);
			int hour = today.get(Calendar.HOUR_OF_DAY);
			int min = today.get(Calendar.MINUTE);
			int sec = today.get(Calendar.SECOND);

			StringBuilder logMsg = new StringBuilder();
			logMsg.append(day + "/" + month + "/" + year + " - " + hour + " : " + min + " : " + sec);
			logMsg.append(" :: " + msg);

			try {
				// Opened in append mode and closed on every call; write failures are dropped and
				// printed only if AppConfig.debug is set.
				BufferedWriter outputStream = new BufferedWriter(new FileWriter(filename, true));
				outputStream.append(logMsg.toString());
				outputStream.newLine();
				outputStream.close();

			} catch (IOException e) {
				if (AppConfig.debug) {
					e.printStackTrace();
				}
			}

		}
	}
}
