/*
 * Serializable record of two integers, type_id and note_type, plus a delete_date string; property
 * names serve as serial names.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteDeleteRequest(
    val type_id: Int,
    val note_type:Int,
    val delete_date:String,
){

}
