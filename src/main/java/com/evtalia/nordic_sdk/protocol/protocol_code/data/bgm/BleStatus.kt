package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

/**
 * Fields are mutable, so hashCode changes whenever one is reassigned.
 */
data class BleStatus(
    var connection: Int?=null,
    var binding : Int?=null,
    var bleMode : Int?=null
)
