package com.selralin.keyless.statusdataerror

/**
 * A status data id and value pair with its operation and readable message.
 */
data class StatusDataErrorItem(
    val type: OperationErrorType,
    val id: Int,
    val value: Int,
    val message: String
)
