/*
 * Serializable reply holding a list of PFMHistoryData, a total_num count, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable data class PFMHistory(
    val total_num: Int,
    val data: List<PFMHistoryData>,
    val code: Int,
    val info: String
)
