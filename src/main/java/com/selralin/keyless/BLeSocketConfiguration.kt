package com.selralin.keyless

/**
 * UUIDs of the GATT service and its notify and write characteristics.
 */
class BLeSocketConfiguration(
    val serviceID: String,
    val notifyCharacteristicID: String,
    val writeCharacteristicID: String
)
