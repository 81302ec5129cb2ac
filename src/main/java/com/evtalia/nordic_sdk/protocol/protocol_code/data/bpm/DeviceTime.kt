package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

data class DeviceTime(
        var isTimeReady:Boolean? = null,
        var year:Int? = null,
        var month:Int? = null,
        var date:Int? = null,
        var hour:Int? = null,
        var minute:Int? = null,
        var second:Int? = null

) {
    /**
     * Unset fields print as null; nothing here checks that month, date or time values lie in
     * calendar ranges.
     */
    override fun toString(): String {
        return "DeviceTime = DeviceTime{" +
                "isTimeReady=" + isTimeReady +
                ", year=" + year +
                ", month=" + month +
                ", date=" + date +
                ", hour=" + hour +
                ", minute=" + minute +
                ", second=" + second +
                "}"
    }
}
