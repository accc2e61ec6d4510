/*
 * Ranks log levels by number, from Verbose at 0 up to None at 5.
 */
package com.selralin.keyless

/**
 * Log levels definition
 */
enum class LogLevel(val level: Int) {
    Verbose(0),
    Debug(1),
    Information(2),
    Warning(3),
    Error(4),
    None(5)
}
