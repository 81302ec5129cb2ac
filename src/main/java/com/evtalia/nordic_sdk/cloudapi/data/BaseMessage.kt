/*
 * Serializable code and info pair; a missing field decodes as 0 or "empty" instead of failing.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BaseMessage(
    val code: Int = 0,
    val info: String = "empty"
)
