/*
 * Holds a device id, connection type, a measurement value and four error values as mutable
 * nullable fields, all defaulting to null, so an instance can be built empty and filled in later.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

data class DeviceInfo(
        var deviceId: String? = null,
        var connectType: String? = null,
        var measurement: Int? = null,
        var error1: Int? = null,
        var error2: Int? = null,
        var error3: Int? = null,
        var error5: Int? = null

) {
    /**
     * Lists all seven fields, with unset ones printing as null.
     */
    override fun toString(): String {
        return "DeviceInfo = DeviceInfo{" +
                "deviceId=" + deviceId +
                ", connectType=" + connectType +
                ", measurement=" + measurement +
                ", error1=" + error1 +
                ", error2=" + error2 +
                ", error3=" + error3 +
                ", error5=" + error5 +
                "}"
    }
}
