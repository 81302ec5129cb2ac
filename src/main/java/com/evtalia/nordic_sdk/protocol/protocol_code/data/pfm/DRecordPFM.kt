/*
 * Pairs a record header (mode, history count, user number, version) with its MData readings, and
 * every field starts null.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm

data class DRecordPFM(
    var mode: Int? = null,
    var historyMeasurementTimes: Int? = null,
    var userNumber: Int? = null,
    var mamVersion: Int? = null,
    var mData: List<MData>? = null
) {
    override fun toString(): String {
        // Any null field prints as null, and the list prints each MData through its own toString.
        return "DRecordPFM(mode=$mode, historyMeasurementTimes=$historyMeasurementTimes, userNumber=$userNumber, mamVersion=$mamVersion, mData=$mData)"
    }
}
