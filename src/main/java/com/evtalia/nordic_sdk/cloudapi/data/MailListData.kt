/*
 * Serializable mail list entry; with no renaming annotations, its snake_case property names are
 * also its serialized keys.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class MailListData(
    val name: String,
    val email: String,
    val mail_id: Int,
    val data_type: String
)
