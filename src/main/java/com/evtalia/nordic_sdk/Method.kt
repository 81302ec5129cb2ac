/*
 * Static helpers that convert between bytes, hex text, binary text and integers, plus a checksum
 * test on a byte list. The helpers share no state and can be called in any order. The hex
 * formatters write each byte as two uppercase digits, and stringToByteList parses such pairs back
 * into bytes.
 */
package com.evtalia.nordic_sdk

import java.util.Locale
import kotlin.math.pow

class Method {
    companion object {
        /**
         * Each Long keeps only its low 8 bits, so 0xFF and 0x1FF both become -1.
         */
        fun byteArrayOfInts(vararg ints: Long) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

        @JvmName("byteArrayOfLongArray")
        fun byteArrayOfInts(ints: LongArray) = byteArrayOfInts(*ints)

        /**
         * Digits are weighted from 2^(length-1) down to 1, so "101" gives 4+0+1=5; a non-digit
         * character makes digitToInt throw.
         */
        fun binaryStringToInt(s: String): Int {
            var n = 2.0.pow((s.length - 1).toDouble())
            var ans = 0.0

            for (i in s) {
                ans += i.digitToInt() * n
                n /= 2
            }
            return ans.toInt()
        }

        @JvmName("binaryStringToIntExt")
        fun String.binaryStringToInt() = binaryStringToInt(this)

        /**
         * Bytes are joined big-endian as hex and then parsed, so [0x01, 0x2C] becomes "012C",
         * which is 300; five or more bytes, or a first of four bytes at 0x80 or above, overflow
         * Int and parseInt throws.
         */
        fun highPlusLowToInt(byteArray: Array<Byte>): Int {
            var s = String()
            for (i in byteArray) {
                var ss = String.format("%x", i).uppercase(Locale.ROOT)
                if (ss.length < 2)
                    ss = "0" + ss
                s += ss
            }
            return Integer.parseInt(s, 16)
        }

        /**
         * [0x0A, 0xFF] gives "0AFF".
         */
        fun highPlusLowToString(byteArray: Array<Byte>): String {
            var s = String()
            for (i in byteArray) {
                var ss = String.format("%x", i).uppercase(Locale.ROOT)
                if (ss.length < 2)
                    ss = "0" + ss
                s += ss
            }
            return s
        }

        /**
         * Gives e.g. "0A:1B"; on an empty array, cutting the trailing colon calls substring(0,
         * -1), which throws.
         */
        fun byteArrayToIdString(byteArray: Array<Byte>): String {
            var ans = ""
            for (i in byteArray) {
                var nextString = String.format("%x:", i).uppercase(Locale.ROOT)
                if (nextString.length < 3)
                    nextString = "0$nextString"
                ans += nextString
            }
            ans = ans.substring(0, ans.length-1)
            return ans
        }

        /**
         * The round trip through hex returns the char's code unchanged, e.g. 'A' gives 65.
         */
        fun charToLong(c: Char): Long {
            val b = String.format("%x", c.code).uppercase(Locale.ROOT)
            return java.lang.Long.parseLong(b, 16)
        }

        /**
         * Gives e.g. "0A-FF"; an empty array throws when the last dash is cut.
         */
        fun byteArrayToString(byteArray: ByteArray): String {
            var ans = ""
            for (i in byteArray) {
                ans += String.format("%02X-", i).uppercase(Locale.ROOT)
            }
            ans = ans.substring(0, ans.length - 1)
            return ans
        }

        fun listByteToString(list: List<Byte>, symbol: String = ""): String {
            var ans = ""
            for (i in list) {
                ans += String.format("%02X$symbol", i).uppercase(Locale.ROOT)
            }
            if (symbol != "")
                ans = ans.substring(0, ans.length - symbol.length) // 마지막 구분자 제거
            return ans
        }

        /**
         * Masking with 0xFF turns -1 into "11111111"; shorter results are left-padded with zeros
         * to length, and longer ones are not cut.
         */
        fun byteToBinaryString(b: Byte, length: Int = 8): String {
            var ans = (b.toInt() and 0xFF).toString(2)
            if (ans.startsWith("-"))
                ans = ans.replace("-", "")
            if (ans.length < length) {
                for (i in 0 until length ) {
                    if (ans.length < length) {
                        ans = "0$ans"
                    }
                }
            }
            return ans
        }

        /**
         * Two hex characters per byte, so "0AFF" gives [10, -1]; an odd length throws at s[i+1].
         */
        fun stringToByteList(s: String): List<Byte> {
            var list = emptyList<Byte>()
            for (i in 0..s.length - 1 step 2) {
                list += (""+s[i]+s[i+1]).toInt(16).toByte()
            }
            return list
        }

        /**
         * All but the last byte are summed as signed values, and the sum's low 8 bits must equal
         * the last byte, so [1, 2, 3] passes; an empty list throws.
         */
        fun checkCS(list: List<Byte>): Boolean {
            var sum = 0L
            for (i in 0..list.size-2)
                sum += list[i]
            return sum.toByte() == list[list.size-1]
        }
    }
}
