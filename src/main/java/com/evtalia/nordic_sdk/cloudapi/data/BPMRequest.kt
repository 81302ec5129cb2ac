/*
 * Carries one request record as a kotlinx-serializable value whose numeric fields default to 9999
 * and whose strings, except user_id, default to "empty".
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * A default Json instance omits fields still at their defaults, because encodeDefaults is off
 * unless set.
 */
@Serializable
data class BPMRequest(
    val user_id: String = "",
    val sys: Int = 9999,
    val dia: Int = 9999,
    val pul: Int = 9999,
    val bpm_id: Int = 9999,
    val afib: Int = 9999,
    val pad: Int = 9999,
    val algorithm: Int = 9999,
    val source: Int = 9999,
    val mode: Int = 9999,
    val cuffokr: Int = 9999,
    val date: String = "empty",
    val modify_date: String = "empty",
    val mac_address: String = "empty",
    val api_key: String = "empty"
)
