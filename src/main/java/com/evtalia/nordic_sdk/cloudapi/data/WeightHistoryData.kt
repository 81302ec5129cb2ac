/*
 * Holds one weight-history record of body measurements with date, note, media and device text
 * fields, serialized under these exact property names.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails when any field is missing or null.
 */
@Serializable
data class WeightHistoryData(
    val weight: Float,
    val weight_id: Int,
    val bmi: Float,
    val body_fat: Float,
    val water: Float,
    val skeleton: Float,
    val muscle: Float,
    val bmr: Float,
    val organ_fat: Float,
    val date: String,
    val note: String,
    val photo: String,
    val recording: String,
    val recording_time: String,
    val mac_address: String,
    val data_type: String
)
