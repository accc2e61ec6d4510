/*
 * Lets the SDK schedule an AsyncAction to run a whole number of seconds later.
 */
package com.selralin.keyless

/**
 * Runs an action later.
 */
interface AsyncExecuter {
    fun after(seconds: Int, execute: AsyncAction)
}
