package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's log level, which is not served here: the levels the app picks.
 */
public enum LogLevel {
    VERBOSE,
    SUPPRESS
}
