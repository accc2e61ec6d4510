/*
 * Gives every SDK error a non-null message; a subclass built without a message reports its simple
 * class name instead.
 */
package com.selralin.keyless

/**
 * Base of every error the SDK throws or hands to its callbacks. Unchecked, so Java callers need
 * not catch it; without a message, the error's class name is its message.
 */
open class Error(message: String? = null) : RuntimeException(message) {
    override val message: String?
        get() = super.message ?: javaClass.simpleName
}
