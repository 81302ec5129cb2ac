/*
 * Carries one device's model, MAC address, error list and data type for kotlinx serialization.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys default to these snake_case property names; DeviceListError must also be
 * serializable.
 */
@Serializable
data class DeviceListData(
    val device_model: String,
    val mac_address: String,
    val error_code: List<DeviceListError>,
    val data_type: String,
)
