/*
 * Serializable response holding a WeightHistoryData list alongside total_num, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class WeightHistory(
    val total_num: Int,
    val data: List<WeightHistoryData>,
    val code: Int,
    val info: String
)
