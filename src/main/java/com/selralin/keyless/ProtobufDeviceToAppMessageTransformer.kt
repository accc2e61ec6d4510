/*
 * Parses a device-to-app protobuf and wraps its success flag together with converted status data.
 * Status data is kept only for failed results, and a successful result always carries an empty
 * list.
 */
package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataError
import com.selralin.keyless.statusdataerror.StatusDataProvider
import unnamed.CarshareMessaging

class ProtobufDeviceToAppMessageTransformer : DeviceToAppMessageTransformer {

    override fun transform(data: ByteArray): DeviceToAppMessage {
        val message = CarshareMessaging.DeviceToAppMessage.parseFrom(data)

        // Status entries are converted only when the result reports failure, so any status data
        // sent alongside a success is dropped.
        val statusList = if (!message.result.success) {
            message.result.statusDataList.map { StatusDataProvider.getStatusDataItem(it) }
        } else emptyList()

        return DeviceToAppMessage(message.result.success, StatusDataError(statusList))
    }
}
