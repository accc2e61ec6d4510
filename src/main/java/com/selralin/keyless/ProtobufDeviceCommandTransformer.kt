/*
 * Encodes a set of operations as a serialized device command protobuf. Each operation maps to one
 * protobuf command enum, and the enum numbers are combined with bitwise OR into the single integer
 * command field. An empty set produces a command value of 0.
 */
package com.selralin.keyless

import unnamed.CarshareMessaging

class ProtobufDeviceCommandTransformer(
    private val log: Logger
) : DeviceCommandTransformer {

    override fun transform(operations: Set<Operation>): ByteArray {
        var commandValue = 0

        var builder = CarshareMessaging.DeviceCommandMessage.newBuilder()
        operations.forEach {
            // Because the numbers are OR-ed, two commands numbered 1 and 4 give 5. Numbers whose
            // bits overlap cannot be told apart once combined.
            commandValue = commandValue or transform(it).number
        }

        builder = builder.setCommand(commandValue)
        return builder.build().toByteArray()
    }

    /**
     * The when is used as an expression with no else branch, so it must cover every Operation; a
     * new Operation value will not compile until it is mapped here.
     */
    private fun transform(operation: Operation) =
        when (operation) {
            Operation.LOCK -> CarshareMessaging.DeviceCommandMessage.Command.LOCK
            Operation.UNLOCK_DRIVER -> CarshareMessaging.DeviceCommandMessage.Command.UNLOCK_DRIVER
            Operation.UNLOCK_ALL -> CarshareMessaging.DeviceCommandMessage.Command.UNLOCK_ALL
            Operation.OPEN_TRUNK -> CarshareMessaging.DeviceCommandMessage.Command.OPEN_TRUNK
            Operation.CLOSE_TRUNK -> CarshareMessaging.DeviceCommandMessage.Command.CLOSE_TRUNK
            Operation.IGNITION_ENABLE -> CarshareMessaging.DeviceCommandMessage.Command.MOBILIZE
            Operation.IGNITION_INHIBIT -> CarshareMessaging.DeviceCommandMessage.Command.IMMOBILIZE
            Operation.CHECK_IN -> CarshareMessaging.DeviceCommandMessage.Command.CHECKIN
            Operation.CHECK_OUT -> CarshareMessaging.DeviceCommandMessage.Command.CHECKOUT
            Operation.LOCATE -> CarshareMessaging.DeviceCommandMessage.Command.LOCATE
        }
}
