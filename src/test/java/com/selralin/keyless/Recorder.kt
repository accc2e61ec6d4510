/*
 * Records each call as its method name plus its arguments, treating a call with no arguments as an
 * empty list. Every call returns null, so it suits interfaces whose methods return nothing.
 */
package com.selralin.keyless

import java.lang.reflect.Proxy

/**
 * Implements a delegate interface by recording each call as its method name and arguments.
 */
inline fun <reified T> recorder(calls: MutableList<List<Any?>>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        calls += listOf(method.name) + args.orEmpty()
        null
    } as T
