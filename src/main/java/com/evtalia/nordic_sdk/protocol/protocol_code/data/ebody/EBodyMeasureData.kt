/*
 * Holds one body-composition measurement as mutable nullable fields, with a readable log string
 * for it.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.ebody

/**
 * Every property defaults to zero rather than null, and each can still be set to null later; the
 * generated equals, hashCode and copy compare or copy all 24 constructor properties.
 */
data class EBodyMeasureData(
    var unit: Int? = 0,
    var weight: Float? = 0f,
    var year: Int? = 0,
    var month: Int? = 0,
    var day: Int? = 0,
    var hour: Int? = 0,
    var minute: Int? = 0,
    var second: Int? = 0,
    var althleteLevel: Int? = 0,
    var gender: Int? = 0,
    var age: Int? = 0,
    var height: Int? = 0,
    var fat: Float? = 0f,
    var water: Float? = 0f,
    var muscle: Float? = 0f,
    var bone: Float? = 0f,
    var visceraFat: Float? = 0f,
    var kcal: Float? = 0f,
    var bmi: Float? = 0f,
    var skeletalMuscle: Float? = 0f,
    var protein: Float? = 0f,
    var bodyAge: Float? = 0f,
    var bodyScore: Float? = 0f,
    var impedance: Int? = 0
) {
    /**
     * Date and time print unpadded, so hour 9, minute 5, second 0 shows as "9:5:0"; a null field
     * prints as "null", and the string ends with a newline.
     */
    override fun toString(): String {
        return "EBodyMeasureData{ unit= $unit, weight= $weight, $year/$month/$day $hour:$minute:$second, althleteLevel= $althleteLevel, gender= $gender, age= $age, height= $height, fat= $fat, water= $water, muscle= $muscle, bone= $bone, visceraFat= $visceraFat, kcal= $kcal, bmi= $bmi, skeletalMuscle= $skeletalMuscle, protein= $protein, bodyAge= $bodyAge, bodyScore= $bodyScore, impedance= $impedance } \n"
    }
}
