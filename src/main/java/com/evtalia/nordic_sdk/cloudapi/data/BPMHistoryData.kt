/*
 * Declares one immutable, serializable history record made of integer readings and flags plus
 * string fields.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serial keys, so the snake_case names must match the payload exactly;
 * only algorithm and source may be missing, and then decode as 0.
 */
@Serializable
data class BPMHistoryData(
    val user_id: String,
    val sys: Int,
    val dia: Int,
    val pul: Int,
    val bpm_id: Int,
    val afib: Int,
    val pad: Int,
    val mode: Int,
    val algorithm: Int = 0,
    val source: Int = 0,
    val date: String,
    val note: String,
    val photo: String,
    val recording: String,
    val recording_time: String,
    val cuffokr: Int,
    val mac_address: String,
    val data_type: String
)
