/*
 * Sets logback up as the SLF4J backend. configureLogging resets the logger context and sets the
 * root logger to INFO. It then attaches a logcat appender, and a size-rolled file appender when
 * the log directory under the app's internal files directory exists or can be created.
 * getDiskCacheDir resolves that directory, and together with LOGGING_DIR it is public.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

import org.slf4j.LoggerFactory;

public class Logging {
    /**
     * Archive name pattern. Logback replaces %i with the window index, so rolled files are
     * icmobile.1.log through icmobile.3.log.
     */
    private static final String LOG_FILE_PATTERN = "icmobile.%i.log";
    private static final String LOG_FILE = "icmobile.log";
    public static final String LOGGING_DIR = "Logs";
    /**
     * Shared by the logcat message encoder and the file encoder: date, thread, level padded to
     * five characters, logger name, message, newline.
     */
    private static final String LOG_MESSAGE_PATTERN = "%d %thread %-5level %logger - %msg%n";

    /**
     * Returns a directory inside the app's internal files directory.
     *
     * @param dirName the directory name
     * @return the directory
     */
    public static File getDiskCacheDir(Context context, String dirName) {
        final String internalPath = context.getFilesDir().getAbsoluteFile().getPath();
        return new File(internalPath, dirName);
    }

    public static void configureLogging(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset stops and detaches any appenders configured earlier, so a repeated call starts
        // over instead of stacking a second pair of appenders.
        loggerContext.reset();

        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.INFO);

        // get/create file location
        File logDirectory = getDiskCacheDir(context, LOGGING_DIR);
        File logFile = new File(logDirectory, LOG_FILE);
        boolean useFileAppender = true;
        // Only when the directory is missing and mkdirs fails is the file appender skipped. An
        // existing directory is used without a write check.
        if (!logDirectory.exists()) {
             if (!logDirectory.mkdirs()) {
                 // fall back to logcat if we can't have a file to log too
                 useFileAppender = false;
                 Log.e(MainApplication.class.getName(), "Failed to create logs directory for logging");
             }
        }

        LogcatAppender logcatAppender = new LogcatAppender();

        // For log message pattern
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setPattern(LOG_MESSAGE_PATTERN);
        logcatEncoder.setContext(loggerContext);
        logcatEncoder.start();
        logcatAppender.setEncoder(logcatEncoder);

        // For log tag pattern
        logcatEncoder = new PatternLayoutEncoder();
        // The logcat tag is the logger name abbreviated toward 12 characters, kept apart from the
        // full message pattern.
        logcatEncoder.setPattern("%logger{12}");
        logcatEncoder.setContext(loggerContext);
        logcatEncoder.start();
        logcatAppender.setTagEncoder(logcatEncoder);

        logcatAppender.start();

        rootLogger.addAppender(logcatAppender);

        // Rolling example: once icmobile.log passes 1 MB it is renamed icmobile.1.log, older
        // archives shift up, and whatever was at index 3 is deleted. That keeps at most four
        // files, about 4 MB.
        if (useFileAppender) {
            RollingFileAppender fileAppender = new RollingFileAppender();
            fileAppender.setAppend(true);
            fileAppender.setFile(logFile.getAbsolutePath());
            fileAppender.setContext(loggerContext);

            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(3);
            rollingPolicy.setFileNamePattern(logDirectory.getAbsolutePath() + "/" + LOG_FILE_PATTERN);
            rollingPolicy.setContext(loggerContext);
            // Each policy and encoder gets the context and is started before the appender starts.
            // The rolling policy needs its parent to learn which active file to rename.
            rollingPolicy.setParent(fileAppender);
            rollingPolicy.start();
            fileAppender.setRollingPolicy(rollingPolicy);

            SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
            triggeringPolicy.setMaxFileSize(FileSize.valueOf("1 mb"));
            triggeringPolicy.setContext(loggerContext);
            triggeringPolicy.start();
            fileAppender.setTriggeringPolicy(triggeringPolicy);


            PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
            fileEncoder.setPattern(LOG_MESSAGE_PATTERN);
            fileEncoder.setContext(loggerContext);
            fileEncoder.start();
            fileAppender.setEncoder(fileEncoder);

            fileAppender.start();

            rootLogger.addAppender(fileAppender);
        }
    }
}
