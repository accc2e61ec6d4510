package com.selralin.keyless

/**
 * Log operations for diagnostic
 */
interface Logger {
    /**
     * Log level that will be outputted by this logger.
     */
    val logLevel: LogLevel

    /**
     * Debug statements.
     * They can be useful to trace internal app states or errors.
     */
    fun d(message: Any)

    /**
     * Error statements.
     * They can be useful when describing error caught or rethrown.
     */
    fun e(message: Any)

    /**
     * Information statements.
     * They can be useful when adding context.
     */
    fun i(message: Any)

    /**
     * Verbose statements.
     * They can include implementation details that describe the internals of an operation.
     */
    fun v(message: Any)

    /**
     * Warning statements.
     * They can be useful when recovering from non-critical errors.
     */
    fun w(message: Any)
}
