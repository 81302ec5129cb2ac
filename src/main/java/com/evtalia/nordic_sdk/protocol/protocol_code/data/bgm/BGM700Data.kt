package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

/**
 * All sixteen fields default to null, meaning unset; equals and copy use every field.
 */
data class BGM700Data(
    var sn: Int?=null,
    var year: Int?=null,
    var month: Int?=null,
    var day: Int?=null,
    var hour: Int?=null,
    var minute: Int?=null,
    var second: Int?=null,
    var code: Int?=null,
    var conc: Int?=null,
    var signal: Int?=null,
    var temp: Float?=null,
    var autoCode: Int?=null,
    var z: Float?=null,
    var hct: Int?=null,
    var flag_type: String?=null,
    var flag_meal: String?=null
)
