/*
 * Holds one timestamped reading with pef and fev1 values, and every field is nullable and null by
 * default.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm

data class MData(
    var year: Int? = null,
    var month: Int? = null,
    var day: Int? = null,
    var hour: Int? = null,
    var minute: Int? = null,
    var pef: Int? = null,
    var fev1: Int? = null
) {
    override fun toString(): String {
        // Any unset field prints as null.
        return "MData(year=$year, month=$month, day=$day, hour=$hour, minute=$minute, pef=$pef, fev1=$fev1)"
    }
}
