/*
 * Carries eleven integer error fields as a serializable data class.
 */
package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Serial keys match the property names exactly, and any key absent from the input decodes as 0
 * through its default.
 */
@Serializable
data class DeviceListError(
    val Error1: Int = 0,
    val Error2: Int = 0,
    val Error3: Int = 0,
    val Error4: Int = 0,
    val Error5: Int = 0,
    val ErrorWeightOverload:Int = 0,
    val ErrorImpedance:Int = 0,
    val ErrorAmbH: Int = 0,
    val ErrorAmbL:Int = 0,
    val ErrorBodyH:Int = 0,
    val ErrorBodyL:Int = 0
)
