/*
 * Implemented by ProtobufDeviceToAppMessageTransformer, which maps failed status data to messages.
 */
package com.selralin.keyless

/**
 * Decodes the device's reply to a command.
 */
interface DeviceToAppMessageTransformer {
    fun transform(data: ByteArray): DeviceToAppMessage
}
