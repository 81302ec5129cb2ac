/*
 * Runs readMonitor, the example's path after the licence check, on a protocol built without that
 * check. It then compares the history read back with the measurements list field by field.
 */
package com.evtalia.nordic_sdk.example

import com.evtalia.nordic_sdk.protocol.protocol_code.BaseProtocol
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInGatt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGatt::class])
class ExampleTest {
    @Test
    fun thePartAfterTheCheckReadsTheMonitorsHistory() {
        val history = readMonitor(Protocols.build<BaseProtocol>("4G", null))
        // Years must come back as 2024 even though the frames store 24.
        assertEquals(measurements.map { it.toList() },
            history!!.cList!!.map { listOf(it.sbp1, it.dbp1, it.pulse1, it.year, it.month, it.date, it.hour, it.minute) })
    }
}
