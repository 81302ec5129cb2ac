/*
 * Serializable mail request whose mail_id defaults to "empty" and delete to null when omitted.
 */
package com.evtalia.nordic_sdk.cloudapi.data

@kotlinx.serialization.Serializable
data class MailRequest(
    val name: String,
    val email: String,
    val modify_date: String,
    val api_key: String,
    val mail_id: String = "empty",
    val delete: String? = null
)
