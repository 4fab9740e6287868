/*
 * Appends timestamped text blocks to log.txt in the app's private "log" directory through a single
 * process-wide instance. The FileWriter opens lazily in append mode on the first log call and is
 * then reused. rollingLogFile and destory close it and null it out, so the next log call reopens
 * the same file. Every touch of the writer happens inside a synchronized method of that one
 * instance.
 */
package cn.d.sq.bbs.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogFileAppender {
    private static LogFileAppender sInstance;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String DEF_LOG_FN = "log.txt";
    private FileWriter mWriter;
    private Context mContext;

    private LogFileAppender(Context context) {
        mContext = context;
    }

    /**
     * The first caller's context is kept for the life of the process, and contexts passed later
     * are ignored.
     */
    public static synchronized LogFileAppender getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogFileAppender(context);
        }

        return sInstance;
    }

    private void initWriter() throws IOException {
        if (mWriter == null) {
            File dir = mContext.getDir("log", Context.MODE_PRIVATE);
            File log = new File(dir, DEF_LOG_FN);
            mWriter = new FileWriter(log, true);
        }
    }

    public synchronized void log(String block) {
        try {
            initWriter();
            // Each entry is a timestamp line, then the block, then a line break. Flushing after
            // every entry pushes it to the file at once, and any I/O error is swallowed.
            mWriter.write(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString());
            mWriter.write(LINE_SEPARATOR);
            mWriter.write(block);
            mWriter.write(LINE_SEPARATOR);
            mWriter.flush();
        } catch (Exception ignored) {

        }
    }

    /**
     * Lays out a stack trace much as it is printed, without causes: the throwable's toString, then
     * one tab-indented "at" line per frame. A null throwable gives an empty string.
     */
    public static String formatThrowable(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        if (ex != null) {
            sb.append(ex.toString());
            String separator = System.getProperty("line.separator");

            StackTraceElement[] stackTrace = ex.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement element = stackTrace[i];
                sb.append(separator);
                sb.append("\tat ");
                sb.append(element.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Closing and nulling the writer makes the next log call open log.txt again in append mode.
     */
    public synchronized void rollingLogFile() {
        try {
            mWriter.flush();
            mWriter.close();
            mWriter = null;

            File dir = mContext.getDir("log", Context.MODE_PRIVATE);
            File log = new File(dir, DEF_LOG_FN);
        } catch (Exception ignored) {

        }
    }

    public synchronized void destory() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (Exception ignored) {

            }
            mWriter = null;
        }
    }
}
