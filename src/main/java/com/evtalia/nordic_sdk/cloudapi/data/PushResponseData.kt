/*
 * Serializable entry with a numeric id plus title, content and senddate strings, held in
 * PushResponse's data list.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class PushResponseData (
    val id:Int,
    val title:String,
    val content:String,
    val senddate:String

)
