/*
 * Serializable record of an account id, nested LoginData, an integer code and info text.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class Login(
    val account_id: Int,
    val data: LoginData,
    val code: Int,
    val info: String,
)
