/*
 * Holds counts, user number, state, average and two CurrentAndMData lists as mutable nullable
 * fields; only mode lacks a default, so callers must pass it, even as null.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

data class DRecordBPM(
        var mode: Int?,
        var noOfCurrentMeasurement: Int? = null,
        var historyMeasuremeNumber: Int? = null,
        var userNumber: Int? = null,
        var mamState: Int? = null,
        var average: Int? = null,
        var currentData: List<CurrentAndMData>? = null,
        var cList: List<CurrentAndMData>? = null,
        var measureMode: Boolean? = null
) {
        /**
         * Overrides the generated text but omits average, currentData and measureMode; equals and
         * hashCode still use all nine fields.
         */
        override fun toString(): String {
                return "DRecord = DRecord{" +
                        "mode=" + mode +
                        ", noOfCurrentMeasurement=" + noOfCurrentMeasurement +
                        ", historyMeasuremeNumber=" + historyMeasuremeNumber +
                        ", userNumber=" + userNumber +
                        ", MAMState=" + mamState +
                        ", cList=" + cList +
                        "}"
        }
}
