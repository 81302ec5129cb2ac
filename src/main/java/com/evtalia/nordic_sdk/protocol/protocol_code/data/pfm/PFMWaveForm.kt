/*
 * Pairs a list of integer samples in mData with an MResult; either may stay null.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm

import androidx.annotation.Keep

@Keep
data class PFMWaveForm(
        var mData: List<Int>? = null,
        var mResult: MResult? = null
)
