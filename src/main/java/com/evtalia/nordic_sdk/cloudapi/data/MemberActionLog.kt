/*
 * Serializable wrapper that holds member action log records as one list under record_data.
 */
package com.evtalia.nordic_sdk.cloudapi.data

@kotlinx.serialization.Serializable
data class MemberActionLog(
    val record_data: List<MemberActionLogModel>
)
