/*
 * Holds one body and room temperature reading with event and id codes and two date strings,
 * serializable via kotlinx.serialization.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BTRequest(

    val event_code: Int,
    val bt_id: Int,
    val body_temp: Float,
    val room_temp: Float,
    val date: String,
    val modify_date: String,
    val mac_address: String = "empty",
    val api_key: String = "empty"
)
