/*
 * Serializable record pairing an account id and nested BaseLoginData with a numeric code and info
 * text.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class BaseLogin(
 val account_id:Int,
 val data: BaseLoginData,
 val code:Int,
 val info:String
)
