/*
 * Serializable holder for a list of MailListData entries with a total number, code and info text.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class MailList(
    val total_num: Int,
    val data: List<MailListData>,
    val code: Int,
    val info: String
)
