/*
 * Serializable record whose encoded keys are its snake_case property names as written; both dates
 * are plain strings.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class PFMRequest (
    val peakflow_id: Int,
    val mac_address: String,
    val pef: Int,
    val fev1: Float,
    val date: String,
    val modify_date: String
)
