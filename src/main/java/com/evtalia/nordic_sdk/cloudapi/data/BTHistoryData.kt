/*
 * Defines one history record as a kotlinx.serialization data class whose snake_case property names
 * are also the serialized field names.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails unless every field is present and
 * non-null.
 */
@Serializable
data class BTHistoryData (
    val bt_id: Int,
    val body_temp: Float,
    val room_temp: Float,
    val date: String,
    val note: String,
    val photo: String,
    val recording: String,
    val recording_time: String,
    val event_code: Int,
    val mac_address: String,
    val data_type: String
    )
