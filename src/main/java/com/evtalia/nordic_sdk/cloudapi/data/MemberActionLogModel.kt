/*
 * Serializable record of one logged member action, holding device type, action and date as plain
 * strings.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberActionLogModel (
    val device_type:String,
    val log_action:String,
    val date:String
){

}
