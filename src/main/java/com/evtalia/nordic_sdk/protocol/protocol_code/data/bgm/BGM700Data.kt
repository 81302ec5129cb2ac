/*
 * Holds one record of date and time parts, measurement values and text labels in mutable fields
 * that all default to null, so any field can stay unset.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

data class BGM700Data(
    var index: Int?=null,
    var year: Int?=null,
    var month: Int?=null,
    var day: Int?=null,
    var hour: Int?=null,
    var minute: Int?=null,
    var second: Int?=null,
    var glucose: Int?=null,
    var ketone: Int?=null,
    var gki: Int?=null,
    var temperature: Float?=null,
    var autoCode: Int?=null,
    var strip_id: Float?=null,
    var check_bit: Int?=null,
    var action: String?=null,
    var meal_time: String?=null
)
