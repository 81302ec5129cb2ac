/*
 * Serializable event list; keys such as total_num must exactly match the encoded names.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BTEventList(
    val total_num : Int,
    val data: List<BTEventListData>,
    val code : Int,
    val info: String)
