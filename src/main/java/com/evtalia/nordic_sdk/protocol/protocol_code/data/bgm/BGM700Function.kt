/*
 * Holds one nullable support flag per measurement kind, where null leaves a flag unknown rather
 * than false.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

data class BGM700Function(
    var support_blood_glucose:Boolean?=null,
    var support_uric_acid: Boolean?=null,
    var support_cholesterol:Boolean?=null,
    var support_blood_ketone:Boolean?=null,
    var support_hemoglobin:Boolean?=null,
    var support_ir_temperature:Boolean?=null,
    var support_gki:Boolean?=null
)
