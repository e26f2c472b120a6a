/*
 * Writes log lines either to Android's log or, after setLogFile, by appending them to a file that
 * is cleared once it passes 1 MB. Every public level method goes through writeLog. writeLog checks
 * the line against one shared minimum level, adds the thread name and id, and tags the line with
 * the class and method found on the stack. All state is static and shared by the whole process.
 * setLogFile must run before file output works, since it sets both logPath and logFile.
 * logException uses writeLog's return value to choose whether the stack trace goes to the file or
 * to the console.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

public final class Logger {

    // Log levels --> VERBOSE(2)  DEBUG(3) INFO(4) WARN(5) ERROR(6) FATAL(7)

    private static int level = Log.INFO;
    private static boolean dumpToFile = false;
    private static File logFile;
    /**
     * Shared formatter for the file timestamp: day/month/year, then the time down to milliseconds.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS");
    private static String logPath = null;

    /**
     * Returns a "Class.method" tag for the code that called the logger.
     *
     * @return Tag built from the caller's class and method name
     */
    private static String callerTag() {
        // Frame 0 is callerTag, 1 is writeLog and 2 is the public Logger method, so index 3 is the
        // code that called Logger; a caller app.x.Foo.bar gives the tag Foo.bar.
        final StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        final StackTraceElement stack = stackTrace[3];
        String tag = stack.getClassName();
        tag = tag.substring(tag.lastIndexOf(".") + 1) + "." + stack.getMethodName();
        return tag;
    }

    private static boolean writeLog(final String data, final int logLevel) {
        boolean writeToConsole = true;
        final String finalData = Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + " :: " + data + "";
        // A level below the minimum writes nothing and still returns true.
        if (logLevel >= level) {
            if (dumpToFile) {
                FileOutputStream fos = null;
                try {
                    // Once the file passes 1048576 bytes it is deleted, so this append starts a
                    // new, empty file; there is no rotation.
                    if (logFile.exists()) {
                        long fileSize = logFile.length();
                        if (fileSize > 1048576L) {
                            Log.i("Logger", "Log file size exceeds the 1 MB limit so flushing");
                            logFile.delete();
                        }
                    }

                    fos = new FileOutputStream(logPath, true);
                    // File line format: timestamp :: Class.method --> threadName-threadId ::
                    // message, then the platform line separator.
                    fos.write((timestampFormat.format(System.currentTimeMillis()) + " :: " + callerTag() + " --> " + finalData + System.getProperty("line.separator")).getBytes());
                    fos.flush();
                    // Cleared only after a successful write; any exception leaves it true, so the
                    // line goes to the console instead.
                    writeToConsole = false;
                } catch (final Exception e) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (final Exception e2) {
                        }
                    }
                }
            }
            if (writeToConsole) {
                switch (logLevel) {
                    case Log.VERBOSE:
                        Log.v(callerTag(), finalData);
                        break;
                    case Log.DEBUG:
                        Log.d(callerTag(), finalData);
                        break;
                    case Log.INFO:
                        Log.i(callerTag(), finalData);
                        break;
                    case Log.WARN:
                        Log.w(callerTag(), finalData);
                        break;
                    // ASSERT, used by fatal and checkCondition, is written to the console at error
                    // priority.
                    case Log.ASSERT:
                        Log.e(callerTag(), finalData);
                        break;
                    case Log.ERROR:
                        Log.e(callerTag(), finalData);
                        break;
                }
            }
        }
        // True when the line went to the console or was filtered out; false only when it reached
        // the file.
        return writeToConsole;
    }

    public static void setLogFile(String logFileath) {
        Log.e("Logger", "LOG LEVEL set is called with level = " + level + " dump = " + true + " File name  = " + logFileath);
        // Each call also resets the minimum level to INFO and turns file output on; nothing here
        // turns it off again.
        level = Log.INFO;
        dumpToFile = true;
        logPath = logFileath;
        if (dumpToFile) {
            logFile = new File(logPath);
        }
    }

    public static void fatal(final String data) {
        writeLog(data, Log.ASSERT);
    }

    public static void error(final String data) {
        writeLog(data, Log.ERROR);
    }

    public static void logException(final Exception e) {
        PrintStream ps = null;
        // Without a file the trace goes to the console. With a file, writeLog's result decides,
        // and an exception with no message skips writeLog and goes straight to the file.
        boolean writeToConsole = (dumpToFile) ? false : true;

        if (e != null && e.getMessage() != null)
            writeToConsole = writeLog(e.getMessage(), Log.ERROR);

        if (!writeToConsole) {
            try {
                ps = new PrintStream(new FileOutputStream(logPath, true));
                // The trace is appended to the same file after the message line, with no timestamp
                // or tag.
                e.printStackTrace(ps);
            } catch (final FileNotFoundException e1) {
                writeToConsole = true;
            } finally {
                if (ps != null)
                    ps.close();
            }
        }
        if (writeToConsole) {
            e.printStackTrace(); // Fall back to the console when the log file was not written
        }

    }

    public static void checkCondition(boolean condition, String s) {
        // Logs s at ASSERT level only when the condition is false.
        if (condition == false)
            writeLog(s, Log.ASSERT);
    }

    public static void debug(final String data) {
        writeLog(data, Log.DEBUG);
    }

    public static void verbose(final String data) {
        writeLog(data, Log.VERBOSE);
    }

    /**
     * Same level and output as info.
     */
    public static void note(final String data) {
        writeLog(data, Log.INFO);
    }

    public static void info(final String data) {
        writeLog(data, Log.INFO);
    }

    public static void warning(final String data) {
        writeLog(data, Log.WARN);
    }

}
