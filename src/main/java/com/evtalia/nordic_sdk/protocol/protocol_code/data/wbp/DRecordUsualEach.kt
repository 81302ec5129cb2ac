/*
 * Groups a nullable mode and historyMeasurementNumber with a mutable list of MDataUsualEach
 * entries.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

data class DRecordUsualEach(var mode: Int?, var historyMeasurementNumber: Int?, var mDatumUsualEaches: MutableList<MDataUsualEach>) {
}
