/*
 * Holds one weight measurement with its body-composition readings and an API key, ready for
 * serialization; readings left unset default to 9999f and the MAC address to "empty".
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the snake_case property names exactly, because no property is given a
 * different serial name.
 */
@Serializable
data class WeightRequest(
    val weight_id: Int,
    val weight: Float,
    val bmi: Float,
    val body_fat: Float,
    val date: String,
    val modify_date: String,
    val api_key: String,
    val water: Float = 9999f,
    val skeleton: Float = 9999f,
    val muscle: Float = 9999f,
    val bmr: Float = 9999f,
    val organ_fat: Float = 9999f,
    val mac_address: String = "empty",
)
