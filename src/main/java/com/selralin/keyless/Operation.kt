/*
 * The operations a client executes; ProtobufDeviceCommandTransformer ORs several into one device
 * command.
 */
package com.selralin.keyless

/**
 * Operations a keyless device can execute.
 */
enum class Operation {
    LOCK,
    UNLOCK_DRIVER,
    UNLOCK_ALL,
    OPEN_TRUNK,
    CLOSE_TRUNK,
    IGNITION_ENABLE,
    IGNITION_INHIBIT,
    CHECK_IN,
    CHECK_OUT,
    LOCATE
}
