/*
 * Serializable token record whose snake_case property names double as its JSON keys.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class Token(
    val access_token: String,
    val expires_in: Int,
    val token_type: String,
    val refresh_token: String
)
