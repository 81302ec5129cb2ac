package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

/**
 * One BPM measurement, from a history reply or a last-data reply. The 3G history parser passes
 * the first eleven fields by position.
 */
data class CurrentAndMData(
    var sbp1: Int,
    var dbp1: Int,
    var pulse1: Int,
    var date: Int,
    var hour: Int,
    var month: Int,
    var minute: Int,
    var mamState: Int? = null,
    var result: Boolean? = null,
    var year: Int,
    var cuffMode: Int? = null,
    var afibResult: Boolean? = null,
    var ihbResult: Boolean? = null,
    var isSingle: Boolean? = null,
    var deviceMode: Int? = null,
    var fall: Int? = null,
    var recovery: Int? = null,
    var temperature: Float? = null,
    var pulseAmplitude: Int? = null
)
