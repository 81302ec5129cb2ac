/*
 * Holds one reading's pef, fev1 and fvc with its timestamp split into separate fields, all
 * nullable and null by default.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm

import androidx.annotation.Keep

@Keep
data class MResult(
    var pef: Int? = null,
    var fev1: Int? = null,
    var fvc: Int? = null,

    var year: Int? = null,
    var month: Int? = null,
    var day: Int? = null,
    var hour: Int? = null,
    var minute: Int? = null,
    var second: Int? = null
)
