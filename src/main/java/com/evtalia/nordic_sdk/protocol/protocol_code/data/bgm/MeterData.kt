/*
 * Mutable holder of eleven nullable fields, all defaulting to null; mealType is the only text
 * field, and the rest are Int.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

data class MeterData(
    var unit: Int?=null,
    var checkMark: Int?=null,
    var year: Int?=null,
    var month: Int?=null,
    var event: Int?=null,
    var mealType: String?=null,
    var ctl: Int?=null,
    var hour: Int?=null,
    var day: Int?=null,
    var min: Int?=null,
    var result: Int?=null
)
