/*
 * A log4j appender that sends each event to the Android log. The event's level is mapped to an
 * Android priority, and events below the configured minimum are dropped. The tag is the last
 * segment of the logger's name. A thrown exception is added to the message as its stack trace.
 */
package com.beltavio.android.backend.utils;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that writes each event to the Android log, tagged with the logger's simple
 * name, at the event's level but at least at the given Android log level.
 */
public class Log4jToAndroidLogAppender extends AppenderSkeleton {

    private final int minimumAndroidLogLevel;

    /**
     * @param minimumAndroidLogLevel the lowest Android log priority that is written, e.g. {@link Log#VERBOSE}
     */
    public Log4jToAndroidLogAppender(final int minimumAndroidLogLevel) {
        this.minimumAndroidLogLevel = minimumAndroidLogLevel;
    }

    @Override
    protected void append(final LoggingEvent event) {
        // The Android priorities are ordered integers from VERBOSE up to ASSERT, so a plain
        // comparison filters them.
        final int priority = toAndroidPriority(event.getLevel());
        if (priority < minimumAndroidLogLevel) {
            return;
        }
        String tag = event.getLoggerName();
        // Keeps only the part after the last dot: "a.b.MapView" gives "MapView". A name without a
        // dot stays whole, because lastIndexOf returns -1.
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        // String.valueOf turns a null message into the text "null" rather than failing.
        String message = String.valueOf(event.getRenderedMessage());
        if (event.getThrowableInformation() != null) {
            message += '\n' + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
        }
        Log.println(priority, tag, message);
    }

    /**
     * Checked from the highest level down, so each level maps to the first threshold it reaches:
     * FATAL to ASSERT, ERROR to ERROR, WARN to WARN, INFO to INFO, DEBUG to DEBUG, and anything
     * lower, such as TRACE, to VERBOSE.
     */
    private static int toAndroidPriority(final Level level) {
        if (level.isGreaterOrEqual(Level.FATAL)) {
            return Log.ASSERT;
        } else if (level.isGreaterOrEqual(Level.ERROR)) {
            return Log.ERROR;
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            return Log.WARN;
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            return Log.INFO;
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    /**
     * The appender holds no resources, so there is nothing to close.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed, since append formats the message itself.
        return false;
    }
}
