/*
 * Three levels, declared in order of rising severity.
 */
package com.cyvivio.datamodel;

/**
 * Severity of a user log message sent to the DIS server.
 */
public enum LogLevel {
    INFO,
    WARNING,
    ERROR
}
