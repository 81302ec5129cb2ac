package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * 新增筆記
 *
 * @property photo 照片
 * @property recording 錄音
 */
@Serializable
data class AddNote(
    val photo: String,
    val recording:String,
    val code: Int,
    val info: String
)
