/*
 * Serializable history result that pairs a BTHistoryData list with total_num, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BTHistory(
    val total_num: Int,
    val data: List<BTHistoryData>,
    val code: Int,
    val info: String
)
