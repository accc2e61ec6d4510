/*
 * Implemented by ProtobufDeviceCommandTransformer, which ORs the operations into one command.
 */
package com.selralin.keyless

/**
 * Turns operations into the command message sent to the device.
 */
interface DeviceCommandTransformer {
    fun transform(operations: Set<Operation>): ByteArray
}
