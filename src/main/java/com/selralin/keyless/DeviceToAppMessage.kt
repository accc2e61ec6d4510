/*
 * Parsed device reply: a success flag plus the error used when it failed.
 */
package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataError

data class DeviceToAppMessage(
    val success: Boolean,
    val error: StatusDataError
)
