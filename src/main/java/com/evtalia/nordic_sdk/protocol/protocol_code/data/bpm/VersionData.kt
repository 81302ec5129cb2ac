package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

/**
 * Every field defaults to null, so an unset option_ flag reads null rather than false, and
 * data-class equality compares all fields, nulls included.
 */
data class VersionData(
    var fwVersion: String? = null,
    var year: Int? = null,
    var month: Int? = null,
    var day: Int? = null,
    var maxUser: Int? = null,
    var maxMemory: Int? = null,

    var option_tubeless: Boolean? = null,
    var option_g_sensor: Boolean? = null,
    var option_single_cycle_afib: Boolean? = null,
    var option_isArm: Boolean? = null,
    var option_mam: Boolean? = null,
    var option_afib: Boolean? = null,
    var option_ihb: Boolean? = null,
    var option_ambientT: Boolean? = null,

    var deviceBatt: Float? = null,
    var p_id: String? = null,
    var arrName: String? = null,
    var currentMode: Int? = null,
    var pulseAmpType: Int? = null,
    var deviceAmbientT: Float? = null,
)
