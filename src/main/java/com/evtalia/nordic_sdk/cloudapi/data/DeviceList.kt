/*
 * Holds a device list decoded by kotlinx.serialization, with devices grouped into five lists plus
 * a count, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys, and with no defaults every key must be present or decoding
 * fails.
 */
@Serializable
data class DeviceList(
    val total_num: Int,
    val bpm: List<DeviceListData>,
    val weight: List<DeviceListData>,
    val bt: List<DeviceListData>,
    val oxymeter: List<DeviceListData>,
    val peakflow: List<DeviceListData>,
    val code: Int,
    val info: String,
)
