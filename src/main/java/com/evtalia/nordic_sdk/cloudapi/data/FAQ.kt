/*
 * Deserializes an FAQ list response; total_num falls back to 0 when absent.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class FAQ(
    val total_num: Int = 0,
    val data: List<FAQData>,
    val code: Int,
    val info: String
)
