/*
 * Pins the Method helpers that the protocols use for checksums, hex text and bit strings, plus the
 * reported SDK version.
 */
package com.evtalia.nordic_sdk

import com.evtalia.nordic_sdk.Method.Companion.binaryStringToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MethodTest {
    /**
     * Keeps each Int's low byte, so 0xFF becomes -1.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }

    @Test
    fun checksumIsTheLowByteOfTheSignedSum() {
        assertTrue(Method.checkCS(bytes(1, 2, 3)))
        // 0x4D + 0xFF + 0x00 + 0x02 + 0x05 ends in 0x53, the last byte, so this version-read
        // command passes.
        assertTrue(Method.checkCS(bytes(0x4D, 0xFF, 0x00, 0x02, 0x05, 0x53)))
        assertFalse(Method.checkCS(bytes(1, 2, 4)))
        assertThrows(IndexOutOfBoundsException::class.java) { Method.checkCS(emptyList()) }
    }

    @Test
    fun hexStringRules() {
        assertEquals(300, Method.highPlusLowToInt(arrayOf(0x01, 0x2C)))
        // Each byte counts as unsigned, so -1 and -128 contribute 0xFF and 0x80.
        assertEquals(0xFF80, Method.highPlusLowToInt(arrayOf(-1, -128)))
        assertThrows(NumberFormatException::class.java) { Method.highPlusLowToInt(arrayOf()) }
        assertEquals(bytes(10, -1), Method.stringToByteList("0AFF"))
        // Hex text is read in pairs, so an odd length fails.
        assertThrows(IndexOutOfBoundsException::class.java) { Method.stringToByteList("0AF") }
        assertEquals("01:AB", Method.byteArrayToIdString(arrayOf(0x01, 0xAB.toByte())))
        assertThrows(StringIndexOutOfBoundsException::class.java) { Method.byteArrayToIdString(arrayOf()) }
        assertEquals("93, 0B, 11", Method.listByteToString(bytes(0x93, 0x0B, 0x11), ", "))
    }

    @Test
    fun bitStringsAndTheBridgingOverloads() {
        assertEquals("00000101", Method.byteToBinaryString(5))
        // Gives all eight digits of the two's complement form, not a minus sign.
        assertEquals("11111111", Method.byteToBinaryString(-1))
        assertEquals(5, "101".binaryStringToInt())
        assertEquals(bytes(0x4D, 0xFE, 0x81), Method.byteArrayOfInts(longArrayOf(0x4D, 0xFE, 0x81)).toList())
    }

    @Test
    fun sdkVersion() {
        assertEquals("3.0.4", Version.sdk_version)
    }
}
