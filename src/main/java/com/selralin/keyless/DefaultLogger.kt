/*
 * Filters by level before delegating to the wrapped logger, and reports that logger's own logLevel
 * as its level.
 */
package com.selralin.keyless

/**
 * Passes a message on to the wrapped logger only when its level is at or above the wrapped
 * logger's log level.
 */
class DefaultLogger(private val log: Logger) : Logger {
    override val logLevel: LogLevel
        get() = log.logLevel

    override fun d(message: Any) { if (isLogged(LogLevel.Debug)) log.d(message) }

    override fun e(message: Any) { if (isLogged(LogLevel.Error)) log.e(message) }

    override fun i(message: Any) { if (isLogged(LogLevel.Information)) log.i(message) }

    override fun v(message: Any) { if (isLogged(LogLevel.Verbose)) log.v(message) }

    override fun w(message: Any) { if (isLogged(LogLevel.Warning)) log.w(message) }

    /**
     * Compares numeric levels: wrapping a Warning logger drops v, d and i and passes w and e, as
     * TransformersTest checks.
     */
    private fun isLogged(level: LogLevel) = level.level >= log.logLevel.level
}
