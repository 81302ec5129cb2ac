/*
 * Gathers the current user number, ids and ages for two user slots, fwVersion with vYear, vMonth
 * and vDay, the maxUser and maxMemory limits, deviceBatt and currentMode into one record.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm

import androidx.annotation.Keep

/**
 * Every field is a nullable var defaulting to null, so an instance can start empty and be filled
 * field by field.
 */
@Keep
data class UserIdAndVersionData(

    var currentUserNo: Int? = null,

    var user1_id: String? = null,
    var user1_age: Int? = null,
    var user2_id: String? = null,
    var user2_age: Int? = null,
    var fwVersion: String? = null,

    var vYear: Int? = null,
    var vMonth: Int? = null,
    var vDay: Int? = null,
    var maxUser: Int? = null,
    var maxMemory: Int? = null,

    var deviceBatt: Float? = null,
    var p_id: String? = null,
    var arrName: String? = null,
    var currentMode: Int? = null
)
