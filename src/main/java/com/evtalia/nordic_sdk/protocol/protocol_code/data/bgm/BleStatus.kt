/*
 * Holds three nullable integer status fields, each null until assigned.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm

data class BleStatus(
    var device_status: Int?=null,
    var transmission_completion_status : Int?=null,
    var transmission_pause_control : Int?=null
)
