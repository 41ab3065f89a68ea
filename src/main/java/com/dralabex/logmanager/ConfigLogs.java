/*
 * Holds the fixed logging setup: a threshold level for each context, switches for the outputs, and
 * how levels map onto Sentry event and breadcrumb levels. Each LVL_CTX_ constant is the threshold
 * its context checks messages against. So a LVL_DEBUG message (5) passes in the general context
 * (LVL_DEBUG, 5) but not in the phone context (LVL_INFO, 4).
 */
package com.dralabex.logmanager;

import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;

/**
 * Outputs and levels of ImotionLogsManager. A message passes when its level value is not above
 * the level of its context, so a smaller value is more severe.
 */
public class ConfigLogs {

    /**
     * The int values order the levels, and LVL_OFF, at 0, sits below every real level.
     */
    public enum LOG_LEVEL {
        LVL_OFF(0),
        LVL_ERROR(1),
        LVL_WARN(2),
        LVL_REQUIRED(3),
        LVL_INFO(4),
        LVL_DEBUG(5),
        LVL_VERBOSE(6);

        private final int value;

        LOG_LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * There is one value for each source of log lines, and each has a matching LVL_CTX_ threshold
     * below.
     */
    public enum LOG_CTX {
        CTX_GENERAL(0),
        CTX_WEB_SERVICES(1),
        CTX_BLT_MANAGER(2),
        CTX_PHONE(3),
        CTX_REACT_NATIVE(4);

        private final int value;

        LOG_CTX(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final LOG_LEVEL LVL_CTX_GENERAL = LOG_LEVEL.LVL_DEBUG;
    public static final LOG_LEVEL LVL_CTX_WEB_SERVICES = LOG_LEVEL.LVL_INFO;
    public static final LOG_LEVEL LVL_CTX_BLT_MANAGER = LOG_LEVEL.LVL_DEBUG;
    public static final LOG_LEVEL LVL_CTX_PHONE = LOG_LEVEL.LVL_INFO;
    public static final LOG_LEVEL LVL_CTX_REACT_NATIVE = LOG_LEVEL.LVL_INFO;

    /**
     * Constant switches for the three outputs: file, console and remote.
     */
    public static final boolean LOGS_TO_FILE = true;
    public static final boolean LOGS_TO_CONSOLE = true;
    public static final boolean LOGS_TO_REMOTE = true;

    // The Sentry server on this machine (README: stubs/).
    public static final String SENTRY_DSN_ACTIVE = "http://pub@localhost:18900/1";

    /**
     * LVL_REQUIRED and LVL_INFO both map to INFO, while LVL_OFF, LVL_DEBUG and LVL_VERBOSE all
     * fall to the default, DEBUG.
     */
    public static Event.Level logLevelToSentryLevel(LOG_LEVEL level) {
        switch (level) {
            case LVL_ERROR:
                return Event.Level.ERROR;
            case LVL_WARN:
                return Event.Level.WARNING;
            case LVL_REQUIRED:
            case LVL_INFO:
                return Event.Level.INFO;
            default:
                return Event.Level.DEBUG;
        }
    }

    /**
     * Mirrors logLevelToSentryLevel case for case, so an event and a breadcrumb for the same
     * message get matching levels.
     */
    public static Breadcrumb.Level logLevelToBreadcrumbLevel(LOG_LEVEL level) {
        switch (level) {
            case LVL_ERROR:
                return Breadcrumb.Level.ERROR;
            case LVL_WARN:
                return Breadcrumb.Level.WARNING;
            case LVL_REQUIRED:
            case LVL_INFO:
                return Breadcrumb.Level.INFO;
            default:
                return Breadcrumb.Level.DEBUG;
        }
    }
}
