/*
 * Holds device details as a kotlinx-serializable request payload; every field except api_key has a
 * default, so constructing one needs only api_key.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val device_type: Int = 9999,
    val bt_code: String = "empty",
    val device_model: String = "empty",
    val error_code: String = "empty",
    val modify_date: String = "empty",
    val mac_address: String = "empty",
    val fw_version: String = "empty",
    val delete_date: String = "empty",
    val api_key: String
)
