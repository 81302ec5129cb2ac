/*
 * Holds a connection log record; kotlinx.serialization uses each snake_case property name as its
 * serialized key.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BtConnectionLogRequest(
    val account: String,
    val display_name: String,
    val region: String,
    val model_name: String,
    val mac_address: String,
    val fw_version: String,
    val phone_uuid: String,
    val notes: String,
    val api_key: String
)
