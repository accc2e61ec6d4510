/*
 * Tags each StatusDataErrorItem with the operation its status data belongs to, or with
 * UNRECOGNIZED.
 */
package com.selralin.keyless.statusdataerror

/**
 * The operation a status data id belongs to.
 */
enum class OperationErrorType {
    CHECK_IN,
    CHECK_OUT,
    LOCK,
    UNLOCK_DRIVER,
    UNLOCK_ALL,
    LOCATE,
    IGNITION_INHIBIT,
    IGNITION_ENABLE,
    END_BOOK_CONDITION,
    UNRECOGNIZED
}
