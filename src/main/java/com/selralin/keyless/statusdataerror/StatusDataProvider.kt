/*
 * Translates a status id and value reported for a vehicle operation into a typed error with a
 * readable message. A table built once in the companion's initializer maps each known id and value
 * pair, folded into one Int by parseKey, to a StatusDataErrorItem whose type names the operation.
 * getStatusDataItem folds its arguments the same way and looks them up, so entries and lookups
 * must both go through parseKey. Id 3344 is answered before the table, and any pair not in the
 * table comes back as an UNRECOGNIZED item, so a lookup never returns null.
 */
package com.selralin.keyless.statusdataerror

import unnamed.CarshareMessaging

/**
 * Holds no instance state; all use goes through the companion, so the class itself need not be
 * constructed.
 */
class StatusDataProvider {
    companion object {
        /**
         * Filled only by the init block below and read by getStatusDataItem; nothing in this class
         * removes or changes entries afterwards.
         */
        private val statusDataMap: HashMap<Int, StatusDataErrorItem> = HashMap()

        /**
         * Runs once when the companion is first used. Each id is stored under one operation type:
         * 3346 check-in, 3347 check-out, 3348 lock, 3349 unlock-driver, 3350 unlock-all, 3351
         * locate, 3352 ignition inhibit, 3353 ignition enable and 3355 end-book condition, with
         * small values naming the cause. Each item repeats the id and value it is stored under, so
         * a hit returns the same pair it was asked for.
         */
        init {
            //Check-In
            statusDataMap[parseKey(3346, 0x1)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x1,
                "Check-In failed - could not authenticate"
            )
            // Entries are keyed, not ordered, so inserting 0x3 before 0x2 changes nothing;
            // check-in covers values 0x1 to 0x8.
            statusDataMap[parseKey(3346, 0x3)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x3,
                "Check-In failed due to invalid start or end time"
            )
            statusDataMap[parseKey(3346, 0x2)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x2,
                "Check-In failed due to no device time"
            )
            statusDataMap[parseKey(3346, 0x4)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x4,
                "Check-In failed due to invalid Device ID"
            )
            statusDataMap[parseKey(3346, 0x5)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x5,
                "Check-In failed due to invalid device serial number"
            )
            statusDataMap[parseKey(3346, 0x6)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x6,
                "Check-In failed due to no public keys on device"
            )
            statusDataMap[parseKey(3346, 0x7)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x7,
                "Check-In failed due to reservation already in progress"
            )
            statusDataMap[parseKey(3346, 0x8)] = StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                3346,
                0x8,
                "Check-in failed due to reservation expiry"
            )
            //Check-Out
            statusDataMap[parseKey(3347, 0x1)] = StatusDataErrorItem(
                OperationErrorType.CHECK_OUT,
                3347,
                0x1,
                "Check-Out failed due to End Book Conditions"
            )
            // Unlike 0x1, this value's message names no cause.
            statusDataMap[parseKey(3347, 0x2)] = StatusDataErrorItem(
                OperationErrorType.CHECK_OUT,
                3347,
                0x2,
                "Check-Out failed"
            )
            //Lock
            statusDataMap[parseKey(3348, 0x1)] = StatusDataErrorItem(
                OperationErrorType.LOCK,
                3348,
                0x1,
                "Lock failed due to: Operation Already In Progress"
            )
            // Lock, unlock-driver and unlock-all share one meaning per value: 0x1 operation in
            // progress, 0x2 vehicle error, 0x3 feedback timeout, 0x4 keyfob errors.
            statusDataMap[parseKey(3348, 0x2)] = StatusDataErrorItem(
                OperationErrorType.LOCK,
                3348,
                0x2,
                "Lock failed due to: Vehicle Error"
            )
            statusDataMap[parseKey(3348, 0x3)] = StatusDataErrorItem(
                OperationErrorType.LOCK,
                3348,
                0x3,
                "Lock failed due to: Feedback Timeout"
            )
            statusDataMap[parseKey(3348, 0x4)] = StatusDataErrorItem(
                OperationErrorType.LOCK,
                3348,
                0x4,
                "Lock failed due to: Keyfob Errors"
            )
            //UNLOCK-DRIVER
            statusDataMap[parseKey(3349, 0x1)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                3349,
                0x1,
                "Unlock-Driver failed due to: Operation Already In Progress"
            )
            // Same value meanings as lock, but typed UNLOCK_DRIVER so callers can tell which
            // command failed.
            statusDataMap[parseKey(3349, 0x2)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                3349,
                0x2,
                "Unlock-Driver failed due to: Vehicle Error"
            )
            statusDataMap[parseKey(3349, 0x3)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                3349,
                0x3,
                "Unlock-Driver failed due to: Feedback Timeout"
            )
            statusDataMap[parseKey(3349, 0x4)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                3349,
                0x4,
                "Unlock-Driver failed due to: Keyfob Errors"
            )
            //UNLOCK-ALL
            statusDataMap[parseKey(3350, 0x1)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                3350,
                0x1,
                "Unlock-All failed due to: Operation Already In Progress"
            )
            // Typed UNLOCK_ALL with the same four value meanings as lock.
            statusDataMap[parseKey(3350, 0x2)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                3350,
                0x2,
                "Unlock-All failed due to: Vehicle Error"
            )
            statusDataMap[parseKey(3350, 0x3)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                3350,
                0x3,
                "Unlock-All failed due to: Feedback Timeout"
            )
            statusDataMap[parseKey(3350, 0x4)] = StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                3350,
                0x4,
                "Unlock-All failed due to: Keyfob Errors"
            )
            //LOCATE
            statusDataMap[parseKey(3351, 0x1)] = StatusDataErrorItem(
                OperationErrorType.LOCATE,
                3351,
                0x1,
                "Locate failed due to: Command In Progress"
            )
            // Locate's values do not line up with lock's: here 0x3 is a keyfob error and 0x4
            // another reservation in progress.
            statusDataMap[parseKey(3351, 0x2)] = StatusDataErrorItem(
                OperationErrorType.LOCATE,
                3351,
                0x2,
                "Locate failed due to: Vehicle Error"
            )
            statusDataMap[parseKey(3351, 0x3)] = StatusDataErrorItem(
                OperationErrorType.LOCATE,
                3351,
                0x3,
                "Locate failed due to: Keyfob Error"
            )
            statusDataMap[parseKey(3351, 0x4)] = StatusDataErrorItem(
                OperationErrorType.LOCATE,
                3351,
                0x4,
                "Locate failed due to: Cannot locate while other reservation in progress"
            )
            //IGNITION INHIBIT
            statusDataMap[parseKey(3352, 0x1)] = StatusDataErrorItem(
                OperationErrorType.IGNITION_INHIBIT,
                3352,
                0x1,
                "Ignition Inhibit failed due to: Error"
            )
            // Ignition inhibit has two values and ignition enable below only 0x1; any other value
            // for these ids falls through to UNRECOGNIZED.
            statusDataMap[parseKey(3352, 0x2)] = StatusDataErrorItem(
                OperationErrorType.IGNITION_INHIBIT,
                3352,
                0x2,
                "Ignition Inhibit failed due to: Ignition On"
            )
            //IGNITION ENABLE
            statusDataMap[parseKey(3353, 0x1)] = StatusDataErrorItem(
                OperationErrorType.IGNITION_ENABLE,
                3353,
                0x1,
                "Ignition Enable failed due to: Error"
            )
            //ENDBOOK CONDITION
            statusDataMap[parseKey(3355, 0x1)] = StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                3355,
                0x1,
                "Check-Out failed due to Endbook Condition: Warning - No GPS"
            )
            // Id 3355 is typed END_BOOK_CONDITION though every message reads as a check-out
            // failure, so callers that group by type see these apart from CHECK_OUT.
            statusDataMap[parseKey(3355, 0x2)] = StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                3355,
                0x2,
                "Check-Out failed due to Endbook Condition: Incorrect Location"
            )
            statusDataMap[parseKey(3355, 0x3)] = StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                3355,
                0x3,
                "Check-Out failed due to Endbook Condition: No Fuel Found"
            )
            statusDataMap[parseKey(3355, 0x4)] = StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                3355,
                0x4,
                "Check-Out failed due to Endbook Condition: Low Fuel"
            )
            statusDataMap[parseKey(3355, 0x5)] = StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                3355,
                0x5,
                "Check-Out failed due to Endbook Condition: Ignition On"
            )
        }

        // Map key is the decimal digits of id followed by those of value
        fun parseKey(id: Int, value: Int) = Integer.parseInt("$id$value")
        /**
         * Example: id 3355 with value 0x5 folds to the string "33555", Int 33555, which finds the
         * Ignition On end-book entry, while id 3354 with value 0x1 folds to 33541, finds nothing
         * and yields Unrecognized Error. A negative value, or a joined number beyond Int range,
         * makes parseInt throw NumberFormatException instead of returning an item.
         */
        fun getStatusDataItem(id: Int, value: Int): StatusDataErrorItem {
            // Checked before the table, so id 3344 gives the no-permission message for every
            // value, typed UNRECOGNIZED and carrying the value passed in.
            return if (id == 3344) {
                StatusDataErrorItem(
                    OperationErrorType.UNRECOGNIZED,
                    id,
                    value,
                    "Operations failed due to no permission"
                )
            } else
                statusDataMap[parseKey(id, value)] ?: StatusDataErrorItem(
                    OperationErrorType.UNRECOGNIZED,
                    id,
                    value,
                    "Unrecognized Error"
                )
        }


        /**
         * Passes the message's id and value through, so a StatusData takes the same path,
         * including the 3344 case and the fallback.
         */
        fun getStatusDataItem(statusData: CarshareMessaging.StatusData): StatusDataErrorItem {
            return getStatusDataItem(statusData.id, statusData.value)
        }
    }
}
