/*
 * Serializable record pairing a count, code and info string with a list of PushResponseData
 * entries.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse (
    val total_num:Int,
    val data:List<PushResponseData>,
    val code:Int,
    val info:String

)
