/*
 * One serializable event entry; no field has a default, so decoding fails unless all five are
 * present.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BTEventListData(
    val event_code : Int,
    val event : String,
    val type : String,
    val event_time : String,
    val data_type : String
)
