/*
 * Serializable code-and-info record; ID has a default, so decoding accepts input without it.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactSupport(
    val ID: String = "",

    val code: Int,

    val info: String
)
