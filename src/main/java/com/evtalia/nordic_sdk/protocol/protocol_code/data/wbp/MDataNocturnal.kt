/*
 * Holds one record in mutable fields: integers e and r, a result code, a date and time to the
 * minute, and six boolean option flags.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

data class MDataNocturnal(
    var e: Int,
    var r: Int,
    var result_code: Int,
    var year: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var minute: Int,
    var option_usu: Boolean,
    var option_dia: Boolean,
    var option_as: Boolean,
    var option_am: Boolean,
    var option_pm: Boolean,
    var option_afib: Boolean
)
