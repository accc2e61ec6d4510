package com.selralin.keyless

/**
 * Avoid logging anything for any log level.
 */
class NoopLogger: Logger {
    /**
     * Reports None, the highest level, and every method discards its message.
     */
    override val logLevel: LogLevel
        get() = LogLevel.None

    override fun d(message: Any) {}

    override fun e(message: Any) {}

    override fun i(message: Any) {}

    override fun v(message: Any) {}

    override fun w(message: Any) {}
}
