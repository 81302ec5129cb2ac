/*
 * Holds one record in mutable fields: three average values, a date and time to the minute, six
 * option flags, three numbered sys, dia and hr readings, a utimes count and three af flags.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

/**
 * The af flags are declared as af3, af2, af1, so positional constructor arguments and
 * destructuring take af3 before af1.
 */
data class MDataUsualEach(
    var systoleAvg: Int,
    var diastoleAvg: Int,
    var hrAvg: Int,
    var year: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var minute: Int,
    var option_arr: Boolean,
    var option_usu: Boolean,
    var option_dia: Boolean,
    var option_am: Boolean,
    var option_pm: Boolean,
    var option_afib: Boolean,
    var sys1: Int,
    var dia1: Int,
    var hr1: Int,
    var sys2: Int,
    var dia2: Int,
    var hr2: Int,
    var sys3: Int,
    var dia3: Int,
    var hr3: Int,
    var utimes: Int,
    var af3: Boolean,
    var af2: Boolean,
    var af1: Boolean,
)
