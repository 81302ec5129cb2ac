/*
 * Holds one authorization_code string, read or written through kotlinx.serialization.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class FBResponse(
    val authorization_code: String,
)
