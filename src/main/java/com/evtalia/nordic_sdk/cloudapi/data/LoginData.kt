/*
 * Describes one flat record of user profile, measurement and setting values that
 * kotlinx.serialization converts to and from its serialized form.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val name: String,
    val email: String,
    val birthday: String,
    val photo: String,
    val gender: Int,
    val height: Double,
    val unit_type: Int,
    val weight: Double,
    val sys: Double,
    val sys_unit: Int,
    val dia: Double,
    val goal_weight: Double,
    val body_fat: Double,
    val sys_activity: Int,
    val dia_activity: Int,
    val weight_activity: Int,
    val body_fat_activity: Int,
    val register_type: Int,
    val bmi_activity: Int,
    val bmi: Float,
    val conditions: String,
    val threshold: Int,
    val bp_measurement_arm: Int,
    val cuff_size: Double,
    val date_format: Int,
    val resistance: Int,
    val measuringTime: Int,
    val measuringTime_activity: Int,
    val oxygen: Int,
    val oxygen_activity: Int,
    val pef_activity: Boolean,
    val pef_best_value: Int,
    val pef_red_zone: Int
)
