/*
 * Serializable payload carrying a client's ids and machine type; os, model, company and gps
 * default to "empty" when not given.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class SysRequest(
    val client_unique_id: String,
    val machine_type: String,
    val push_unique_id : String,
    val os: String = "empty",
    val model: String = "empty",
    val company: String = "empty",
    val gps: String = "empty",
)
