package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * WBP协议 —— 設備時間
 */
data class DeviceTime(
    var year: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var minute: Int,
    var second: Int
)
