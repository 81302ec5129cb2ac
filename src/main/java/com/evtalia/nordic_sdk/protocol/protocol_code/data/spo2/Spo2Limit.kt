/*
 * Mutable holder for alarm thresholds; every limit is nullable and defaults to null when unset.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2

data class Spo2Limit(
    var spo2UpperLimit: Int? = null,//血氧报警上限
    var spo2LowerLimit: Int? = null,//血氧报警下限
    var pulUpperLimit: Int? = null, //心率报警上限
    var pulLowerLimit: Int? = null, //心率报警下限
)
