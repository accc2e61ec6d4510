/*
 * Byte conversions: each Int keeps only its low 8 bits, and a Long becomes 8 big-endian bytes.
 */
package com.selralin.keyless

import java.nio.ByteBuffer

internal fun IntArray.toByteArray(): ByteArray = this.map { value -> value.toByte() }.toByteArray()

@ExperimentalUnsignedTypes
internal fun Long.toByteArray(): ByteArray =
    ByteBuffer.allocate(8).putLong(0, this).array()
