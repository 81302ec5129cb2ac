/*
 * Serializable record holding a total count, BPMHistoryData entries, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BPMHistory(
    val total_num: Int,
    val data: List<BPMHistoryData>,
    val code: Int,
    val info: String
)
