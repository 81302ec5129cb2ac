/*
 * Holds a date and time split into fields, defaulting to 2000/1/1 00:00:00.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.ebody

data class SyncTimeData(
    var year: Int = 2000,
    var month: Int = 1,
    var date: Int = 1,
    var hour: Int = 0,
    var minute: Int = 0,
    var second: Int = 0,
    var week: Int = 0
) {
    override fun toString(): String {
        // Fields print unpadded, so minute 7 shows as 7.
        return "$year/$month/$date $hour:$minute:$second, $week"
    }
}
