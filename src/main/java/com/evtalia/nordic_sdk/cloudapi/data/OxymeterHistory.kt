/*
 * Models an oxymeter history response: records plus total count, code and info.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys equal the property names, so total_num stays snake_case.
 */
@Serializable
data class OxymeterHistory(
    val total_num: Int,
    val data: List<OxymeterHistoryData>,
    val code: Int,
    val info: String
)
