/*
 * Serializable login record; decoding fails unless all four fields are present, since none has a
 * default.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BaseLoginData(
    val name: String,
    val email: String,
    val isNew: Int,
    val account_type: Int
)
