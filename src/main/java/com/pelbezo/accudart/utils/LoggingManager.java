/*
 * Sends Timber logging to an SLF4J logger that writes files under the app's external files
 * directory, and manages those files. initOnAppStart must run first. It records the log directory,
 * publishes it as the LOG_DIR system property, and calls startLogging when the debug preference is
 * on. startLogging and stopLogging plant and uproot one shared FileLoggingTree under a class lock,
 * so repeated calls change nothing. clearLogs and getLogFilesToSend work on the directory recorded
 * by initOnAppStart.
 */
package com.pelbezo.accudart.utils;

import android.content.Context;
import android.util.Log;

import com.pelbezo.accudart.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class LoggingManager {

    /**
     * Tracks whether the tree is planted now; it is read and written only inside the class lock.
     */
    private static boolean mIsPlanted;

    private static String mLogDir;
    private static FileLoggingTree mLoggerTree;
    private static Logger mLogger;

    public static void initOnAppStart() {

        Context context = AppState.getContext();
        try {
            mLogDir = new File(context.getExternalFilesDir(null), "logs").getPath();

            // exposed to the logging configuration
            System.setProperty("LOG_DIR", mLogDir);

            if (Settings.get().isDebug()) {
                startLogging();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public static void startLogging() {
        synchronized (LoggingManager.class) {
            if (mIsPlanted == true) return;

            // The logger and the tree are created once and reused. A stop and a later start then
            // plant the same instance, which Timber.uproot needs in order to remove it.
            if (mLogger == null) {
                mLogger = LoggerFactory.getLogger(FileLoggingTree.class);
                mLoggerTree = new FileLoggingTree();
            }

            Timber.plant(mLoggerTree);
            mIsPlanted = true;
        }
    }

    public static void stopLogging() {
        synchronized (LoggingManager.class) {
            if (mIsPlanted != true) return;

            Timber.uproot(mLoggerTree);
            mIsPlanted = false;
        }
    }

    public static void clearLogs() {
        File dir = new File(mLogDir);
        clearLogs(dir, null);
    }

    /**
     * The suffix is compared with the lowercased file name, so it must be given in lowercase, such
     * as ".html". A null suffix matches every file. Subdirectories are never touched.
     */
    public static void clearLogs(final File dir, final String suffix) {

        if(!dir.exists()) return;

            final String[] logFiles = dir.list();
            if (logFiles == null) return;

            for (String f : logFiles) {
                // set the file filter
                if ((suffix == null) || f.toLowerCase().endsWith(suffix)) {
                    File logFile = new File(dir, f);
                    if (logFile.isFile()) {
                        if (f.equalsIgnoreCase("log-latest.html")) {
                            // the latest log file may still be in use by the logger, so erase its content instead
                            try {
                                RandomAccessFile file = new RandomAccessFile(logFile, "rw");
                                file.setLength(0); // clear the content
                                file.close();
                            } catch (IOException e) {
                            }
                        } else {
                            // The result of delete is ignored, and a failed truncation above is
                            // swallowed, so a file that can't be removed or emptied stays as it
                            // is.
                            logFile.delete();
                        }
                    }
                }
            }
    }

    public static List<File> getLogFilesToSend() {
        List<File> logs = new ArrayList<>();
        File dir = new File(mLogDir);
        if (!dir.exists()) return logs;
        // Only readable, non-empty regular files are returned, so a log-latest.html that clearLogs
        // has emptied is left out.
        for(File f : dir.listFiles()) {
            if (f.isFile() && f.canRead()) {
                if (f.length() != 0) {
                    logs.add(f);
                }
            }
        }
        return logs;
    }


    private static class FileLoggingTree extends Timber.DebugTree {
        @Override protected String createStackElementTag(StackTraceElement element) {
            return String.format("[L:%s] [M:%s] [C:%s]",
                    element.getLineNumber(), element.getMethodName(), super.createStackElementTag(element));
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The tag and message become one SLF4J message, passed along with the throwable.
            // VERBOSE is written as debug, and ASSERT or any other priority is dropped.
            tag = tag + ": " + fixMessageOnException(message, t);
            switch (priority) {
                case Log.VERBOSE:
                    mLogger.debug(tag, t);
                    break;
                case Log.DEBUG:
                    mLogger.debug(tag, t);
                    break;
                case Log.INFO:
                    mLogger.info(tag, t);
                    break;
                case Log.WARN:
                    mLogger.warn(tag, t);
                    break;
                case Log.ERROR:
                    mLogger.error(tag, t);
                    break;
            }
        }

        // strips the appended stack trace from the message, since the logger prints it separately
        private String fixMessageOnException(String msg, Throwable t) {
            // Timber appends a newline and the stack trace to a non-empty message, and uses the
            // trace alone when the message is empty. A message shorter than the trace therefore
            // has nothing appended, and an equal length means it is only the trace. For a
            // 120-character message with a 100-character trace, the first 19 characters are kept;
            // the extra 1 removes the newline.
            if ((t != null) && (msg != null)) {
                String trace = getStackTraceString(t);
                if (msg.length() < trace.length()) return msg;
                if (msg.length() == trace.length()) {
                    return "see exception details below";
                }
                msg = msg.substring(0, msg.length() - trace.length() - 1);
            }
            return msg;
        }

        private String getStackTraceString(Throwable t) {
            // The text built here must match the appended trace exactly, or the length arithmetic
            // above cuts the wrong number of characters.
            final StringWriter sw = new StringWriter(256);
            final PrintWriter pw = new PrintWriter(sw, false);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
    }
}
