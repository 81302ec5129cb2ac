package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * WBP协议 —— 常用模式测量数据
 */
data class DRecordUsual(
        var mode: Int,
        var historyMeasurementNumber: Int,
        var mData: List<MData>
)
