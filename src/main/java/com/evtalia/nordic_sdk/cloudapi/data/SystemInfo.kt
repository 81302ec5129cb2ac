/*
 * Serializable record pairing a sys_id with a numeric code and info text.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class SystemInfo(
    val sys_id: Int,
    val code: Int,
    val info: String
)
