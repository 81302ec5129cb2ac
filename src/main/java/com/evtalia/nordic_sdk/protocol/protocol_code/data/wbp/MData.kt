/*
 * Holds one reading's systole, diastole and hr values, its timestamp, and six boolean option
 * flags.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

data class MData(
    var systole: Int, // 收缩压
    var diastole : Int,
    var hr : Int,
    var year : Int,
    var month : Int,
    var day : Int,
    var hour: Int,
    var minute : Int,
    var  option_arr :Boolean, // 心律不齐
    var option_usu : Boolean, // 日常测量
    var option_dia : Boolean,
    var option_am : Boolean, // 晨间测量
    var option_pm : Boolean, // 晚间测量
    var option_afib : Boolean, //  疑似房颤
) {
}
