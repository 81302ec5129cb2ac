package com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2

/**
 * Every field defaults to null, so one reading can fill only the values it carries.
 */
data class Spo2Data(
    var pul: Int? = null,//心率
    var spo2: Int? = null,//血氧
    var pi: Int? = null,//体描指数
    var points: List<Int>? = null,//曲线点
    var error:Int?=null//错误信息
)
