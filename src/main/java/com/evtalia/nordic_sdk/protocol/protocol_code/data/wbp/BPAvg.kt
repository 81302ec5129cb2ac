package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * WBP协议 —— 血压均值
 */
data class BPAvg(
    var sysAvg: Int,
    var diaAvg: Int,
    var pulseAvg: Int
)
