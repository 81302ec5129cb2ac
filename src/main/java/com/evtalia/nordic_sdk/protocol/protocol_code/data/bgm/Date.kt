/*
 * Nullable date and time holder; only year, month and day can be reassigned.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

data class Date(
    var year: Int?=null,
    var month: Int?=null,
    var day: Int?=null,
    val hour: Int?=null,
    val minute: Int?=null
)
