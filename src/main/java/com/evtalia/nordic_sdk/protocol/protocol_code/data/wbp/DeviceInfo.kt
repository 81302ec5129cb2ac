/*
 * Holds a device_id, an optional connectType, measurement_times and four separate integer error
 * fields as mutable properties.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

data class DeviceInfo(
    var device_id: String,
    var connectType: String = "",
    var measurement_times: Int,
    var error1: Int,
    var error2: Int,
    var error3: Int,
    var error5: Int
) {

}
