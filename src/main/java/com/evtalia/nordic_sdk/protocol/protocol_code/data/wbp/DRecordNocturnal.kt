package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * WBP协议 —— 夜间测量数据
 */
data class DRecordNocturnal(
    var data_index: Int,
    var initial_year: Int,
    var initial_month: Int,
    var initial_date: Int,
    var initial_hour: Int,
    var initial_minute: Int,
    var mDatumDiagnostics: List<MDataNocturnal>
)
