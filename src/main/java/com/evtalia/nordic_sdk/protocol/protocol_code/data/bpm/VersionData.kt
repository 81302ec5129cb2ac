/*
 * Groups version, limit, option-flag, battery, mode and temperature values into one mutable
 * record. Each field defaults to null, so a value never filled in reads as null rather than false
 * or zero, and callers must null-check.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

data class VersionData(
    var firmVersion: String? = null,
    var vYear: Int? = null,
    var vMonth: Int? = null,
    var vDate: Int? = null,
    var maxUser: Int? = null,
    var maxMemory: Int? = null,

    var option_tubeless: Boolean? = null,
    var option_g_sensor: Boolean? = null,
    var apcGerneralAfib: Boolean? = null,
    var option_isArm: Boolean? = null,
    var mamGeneral: Boolean? = null,
    var afib: Boolean? = null,
    var ihb: Boolean? = null,
    var option_ambientT: Boolean? = null,

    var battery: Float? = null,
    var version: String? = null,
    var premierSetting: String? = null,
    var currentMode: Int? = null,
    var pulseAmpType: Int? = null,
    var deviceAmbientT: Float? = null,
)
