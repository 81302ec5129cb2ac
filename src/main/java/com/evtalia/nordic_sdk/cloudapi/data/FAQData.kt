/*
 * One entry of FAQ.data; with no defaults, every field must be present when deserializing.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class FAQData(
    val id: Int,
    val title: String,
    val content: String,
    val sort: Int,
    val datatype: String
)
