/*
 * Checks the kotlinx.serialization cloud models. Login decodes with its nested user data and needs
 * every key, while BPMRequest and BaseMessage fill missing values with their defaults.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CloudModelsTest {
    @Test
    fun loginResponseDecodesWithItsNestedData() {
        val data = """{"name":"Ann","email":"a@b.c","birthday":"1990-01-02","photo":"","gender":1,"height":165.5,
            "unit_type":0,"weight":60.0,"sys":120.0,"sys_unit":0,"dia":80.0,"goal_weight":58.0,"body_fat":20.5,
            "sys_activity":1,"dia_activity":1,"weight_activity":0,"body_fat_activity":0,"register_type":2,
            "bmi_activity":0,"bmi":22.0,"conditions":"none","threshold":3,"bp_measurement_arm":1,"cuff_size":30.0,
            "date_format":0,"resistance":500,"measuringTime":2,"measuringTime_activity":1,"oxygen":98,
            "oxygen_activity":0,"pef_activity":true,"pef_best_value":500,"pef_red_zone":250}"""
        // The user object sits under "data", beside account_id, code and info.
        val login = Json.decodeFromString<Login>("""{"account_id":7,"data":$data,"code":200,"info":"ok"}""")
        assertEquals(7, login.account_id)
        assertEquals("Ann", login.data.name)
        assertEquals(165.5, login.data.height, 0.0)
        // pef_activity is a JSON boolean, unlike the other activity fields, which are given as
        // numbers.
        assertEquals(true, login.data.pef_activity)
        assertEquals(250, login.data.pef_red_zone)
        // no field has a default, so a missing key fails
        assertThrows(SerializationException::class.java) { Json.decodeFromString<Login>("""{"account_id":7}""") }
    }

    @Test
    fun requestEncodesItsDefaultsAndMissingKeysDecodeToThem() {
        // encodeDefaults = true is needed because the default Json leaves out fields that still
        // hold their default, so mode and date would be missing.
        val json = Json { encodeDefaults = true }.encodeToJsonElement(BPMRequest.serializer(),
            BPMRequest(user_id = "7", sys = 120, dia = 80, pul = 70)).jsonObject
        assertEquals(JsonPrimitive(120), json["sys"])
        // mode and date were never passed, so these values are their defaults.
        assertEquals(JsonPrimitive(9999), json["mode"])
        assertEquals(JsonPrimitive("empty"), json["date"])
        // The missing second key decodes to the same default text.
        assertEquals(BaseMessage(1, "empty"), Json.decodeFromString<BaseMessage>("""{"code":1}"""))
    }
}
