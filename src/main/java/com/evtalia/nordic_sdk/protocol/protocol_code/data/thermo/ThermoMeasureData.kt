package com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo

/**
 * One thermometer measurement as the device uploads it.
 */
data class ThermoMeasureData(
    var battery: Float,
    var measureData: Float,
    var mode: Int,
    var unit: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var errorFlag: Int,
    var feverFlag: Int,
    var errorCode: Int,
    var year: Int
)
