/*
 * Frames an app-to-device message by putting its single type byte in front of the payload.
 */
package com.selralin.keyless

/*
    AppToDeviceMessage msg format in byte array
    +--------------+---------------------------------------------------+
    | message type | payload                                           |
    +--------------+---------------------------------------------------+
    | 1 byte       | n bytes                                           |
    +--------------+---------------------------------------------------+
*/
internal class AppToDeviceMessage(type: Byte, payload: ByteArray) {
    /**
     * Built once at construction: type 5 with a 3-byte payload gives 4 bytes, with the type first.
     */
    val bytes: ByteArray = byteArrayOf(type) + payload
}
