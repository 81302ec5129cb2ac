/*
 * Serializable reply holding a PDF path, a numeric code and an info string.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable data class PDFResponse(
    val pdf_path: String,
    val code: Int,
    val info: String
)
