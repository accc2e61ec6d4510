/*
 * Runs an action on the Handler's thread after whole seconds; for example, 2 becomes 2000 ms.
 */
package com.selralin.keyless

import android.os.Handler

typealias AsyncAction = () -> Unit

class MainExecuter(private val handler: Handler) : AsyncExecuter {
    override fun after(seconds: Int, execute: AsyncAction) {
        handler.postDelayed({ execute() }, seconds * 1000L)
    }
}
