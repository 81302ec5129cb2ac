package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

/**
 * A null flag stays distinct from false, so callers must handle both.
 */
data class BGM700Function(
    var bloodGlucose:Boolean?=null,
    var uricAcid: Boolean?=null,
    var cholesterol:Boolean?=null,
    var bloodKetone:Boolean?=null,
    var hemoglobin:Boolean?=null,
    var lacticAcid:Boolean?=null,
    var isSupportGKI:Boolean?=null
)
