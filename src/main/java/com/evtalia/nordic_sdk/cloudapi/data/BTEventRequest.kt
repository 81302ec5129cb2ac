/*
 * Serializable request body for one event: code, name, type, timestamps, an optional delete field
 * with a non-null default, and API key.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BTEventRequest(
    val event_code: Int,
    val event: String,
    val type: String,
    val event_time: String,
    val modify_date: String,
    val delete: String? = "empty",
    val api_key: String
)
