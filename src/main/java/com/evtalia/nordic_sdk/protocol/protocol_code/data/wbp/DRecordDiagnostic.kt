package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * WBP协议 —— 诊断模式测量数据
 */
data class DRecordDiagnostic(
    var mode: Int,
    var historyMeasurementNumber: Int,
    var mDatumDiagnostics: List<MData>,
    var avgAll: BPAvg,
    var avgM: BPAvg,
    var avgE: BPAvg,
    var diagMemoryEndIndex01b: Int,
    var diagMemoryEndIndex02b: Int,
    var diagMemorySet01b: Int,
    var diagMemorySet02b: Int,
    var diagDayCount: Int,
    var diagTimes: Int, // 测量次数
    var diagOver: Int, // 测量成功
)
