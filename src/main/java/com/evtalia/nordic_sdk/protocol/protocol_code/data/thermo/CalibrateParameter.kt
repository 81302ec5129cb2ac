/*
 * Read-only record of thermometer calibration values; each field defaults to null, so callers may
 * supply any subset.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo

data class CalibrateParameter(
    val ca2_parameter: Int? = null, // 校准前测量值
    val ca3_parameter: Int? = null, // 修正系数
    val ca3_voltage: Int? = null,   // 校准后电采值
    val ca3_ambient: Int? = null,    // 计算出的环境温度
)
