/*
 * Serializable message; decoding needs all three properties, since none has a default.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMessage(
	val photo: String,
	val code: Int,
	val info: String
)
