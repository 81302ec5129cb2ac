/*
 * Carries a nocturnal on/off flag plus a start year, month, day and hour.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

data class NocturnalInfo(
    var openNocturnal: Int, //0 不打开夜间模式 1 打开夜间模式
    var startYear:Int,
    var startMonth:Int,
    var startDay:Int,
    var startHour:Int,
)
