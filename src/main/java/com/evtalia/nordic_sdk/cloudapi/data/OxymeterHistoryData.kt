/*
 * Holds one oxymeter history record as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing; the snake_case property
 * names are the serialized keys by default.
 */
@Serializable
data class OxymeterHistoryData(
    val oxymeter_id: Int,
    val mac_address: String,
    val spo2: Float,
    val pulse_rate: Float,
    val perfusion_index: Float,
    val measurement_length: Int,
    val note: String,
    val photo: String,
    val recording: String,
    val recording_time: String,
    val date: String,
    val data_type: String
)
