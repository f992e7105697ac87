/*
 * Routes SDK log messages to Logcat and appends them to a text file in the app's external cache
 * directory. Two static switches, both off at start, decide for most methods which outputs a call
 * reaches. Most messages go to Logcat under the fixed default tag, with the caller's tag put in
 * front of the text, and long debug output is split into pieces.
 */
package ly.persona.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ly.persona.sdk.util.PersonaUtils;

final class PersonaLog {

    private static String defaultTag = "Personaly";

    private static String logFileName = "PersonaLog.txt";
    private static boolean loggingEnabled = false;
    private static boolean fileLoggingEnabled = false;

    /**
     * Logs the change itself even when logging is being turned off.
     */
    public static void setLoggingEnabled(boolean enable) {
        Log.i("PersonaSdkLog", "enableLogging: " + enable);
        loggingEnabled = enable;
    }

    public static void setFileLoggingEnabled(boolean enable) {
        fileLoggingEnabled = enable;
    }

    public static void info(String msg) {
        info(defaultTag, msg);
    }

    public static void info(String tag, String msg) {
        if (loggingEnabled) {
            Log.i(defaultTag, tag + " - " + msg);
        }
        if (fileLoggingEnabled) {
            writeToFile(defaultTag, tag + " - " + msg, false);
        }
    }

    public static void error(String msg) {
        if (loggingEnabled) {
            Log.e(defaultTag, msg);
        }
        if (fileLoggingEnabled) {
            writeToFile(defaultTag, msg, false);
        }
    }

    /**
     * Ignores both switches: always logs to Logcat and never to the file.
     */
    public static void logException(Throwable throwable) {
        Log.e(defaultTag, throwable.getMessage(), throwable);
    }

    /**
     * Checks the switch before delegating, so with logging off nothing reaches the file even when
     * file logging is on.
     */
    public static void logException(String msg, Throwable throwable) {
        if (loggingEnabled) {
            logException(defaultTag, msg, throwable);
        }
    }

    public static void logException(String tag, String msg, Throwable throwable) {
        if (loggingEnabled) {
            Log.e(tag, msg, throwable);
        }
        if (fileLoggingEnabled) {
            writeToFile(defaultTag, tag + " - " + msg, false);
        }
    }

    public static void error(String tag, String msg) {
        if (loggingEnabled) {
            Log.e(defaultTag, tag + " - " + msg);
        }
        if (fileLoggingEnabled) {
            writeToFile(defaultTag, tag + " - " + msg, false);
        }
    }

    public static void warn(String msg) {
        if (loggingEnabled) {
            Log.w(defaultTag, msg);
        }
        if (fileLoggingEnabled) {
            writeToFile(defaultTag, msg, false);
        }
    }

    /**
     * Debug output reaches the file only when logging is also on, since logLong is called only
     * then.
     */
    public static void debug(String msg) {
        if (loggingEnabled) {
            logLong(defaultTag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (loggingEnabled) {
            logLong(defaultTag, tag + " - " + msg);
        }
    }

    public static void verbose(String tag, String msg) {
        debug(tag, msg);
    }

    // Splits the message at line breaks and into chunks of at most 4000 characters
    public static void logLong(String tag, String message) {
        int length = message.length();
        // Example: a 9000-character message with no breaks logs pieces 0–4000, 4000–8000 and
        // 8000–9000. For "ab\ncd" it logs "ab" and "cd"; the outer i++ skips the newline character
        // itself.
        for (int i = 0; i < length; i++) {
            int newline = message.indexOf('\n', i);
            newline = newline != -1 ? newline : length;
            do {
                int end = Math.min(newline, i + 4000);
                String text = tag + " - " + message.substring(i, end);
                Log.d(defaultTag, text);
                if (fileLoggingEnabled) {
                    writeToFile(defaultTag, text, false);
                }
                i = end;
            } while (i < newline);
        }
    }

    public static void logTest(boolean isTest, String msg) {
        if (isTest) {
            logLong("TEST MODE", msg);
        }
    }

    /**
     * Builds a timestamped line, creates the directory and file if needed, and appends on every
     * call. With refreshLogFile true, the old file is deleted first. Every failure is printed and
     * swallowed.
     */
    public static void writeToFile(String key, String message, boolean refreshLogFile) {
        try {
            message = "[" + PersonaUtils.getCurrentDate() + "] " + key + ": " + message + "\n";
            File logDirectory = new File(getLogDirectory());
            File logFile = new File(logDirectory + File.separator + logFileName);
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            if (logFile.exists() && refreshLogFile) {
                logFile.delete();
            }
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Append mode keeps earlier lines, and the finally closes the writer even when append
            // throws.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(message);

                buf.newLine();
            } finally {
                buf.close();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable; toString then throws,
     * and writeToFile catches it.
     */
    private static String getLogDirectory() {
        return Personaly.getContext().getExternalCacheDir().toString();
    }

}
