package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

/**
 * The device's reasons for a failed command, one item per status data entry.
 */
class StatusDataError(val errorList: List<StatusDataErrorItem>) :
    Error(errorList.joinToString { it.message })
