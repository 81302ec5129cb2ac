/*
 * Holds one history record as a serializable value whose property names serve unchanged as its
 * serialized keys.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Every property is non-null with no default, so decoding fails when any key is missing or null.
 */
@Serializable
data class PFMHistoryData(
    val peakflow_id: Int,
    val mac_address: String,
    val pef: Int,
    val fev1: Double,
    val note: String,
    val photo: String,
    val recording: String,
    val recording_time: String,
    val date: String,
    val data_type: String,
)
