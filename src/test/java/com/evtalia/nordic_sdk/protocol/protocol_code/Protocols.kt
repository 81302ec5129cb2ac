/*
 * Shared fixtures for the protocol tests. build reaches private constructors by reflection, and
 * Recorder supplies a dynamic proxy for any listener interface that logs each call's name and
 * arguments. The frame builders write the fixed header and length and then append the checksum. A
 * test fills in only the payload bytes it cares about.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import java.lang.reflect.Proxy

/**
 * Test helper: builds the protocols through their private constructors, behind the SDK-id check,
 * with a listener that records every call; and makes reply frames with their checksums.
 */
object Protocols {
    inline fun <reified T : Any> build(vararg args: Any?): T {
        // Picks the first non-synthetic constructor whose parameter count matches the argument
        // count. The argument types are not compared, so two constructors of equal arity would be
        // chosen by declaration order.
        val constructor = T::class.java.declaredConstructors.first { !it.isSynthetic && it.parameterCount == args.size }
        // Needed because the chosen constructor may be private; without it newInstance throws
        // IllegalAccessException.
        constructor.isAccessible = true
        return constructor.newInstance(*args) as T
    }

    /** The listener's calls, by name, with their arguments, in order. */
    class Recorder {
        val calls = mutableListOf<Pair<String, List<Any?>>>()

        /**
         * equals, hashCode and toString are answered directly so the proxy acts like a normal
         * object. Every other method is logged and returns null, so only listener methods that
         * return Unit or a reference type can be recorded.
         */
        inline fun <reified L> listener(): L = Proxy.newProxyInstance(
            L::class.java.classLoader, arrayOf(L::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "Recorder"
                else -> { calls += method.name to (args?.toList() ?: emptyList()); null }
            }
        } as L

        fun names() = calls.map { it.first }
        /**
         * Takes the newest call with that name and throws NoSuchElementException if there is none.
         */
        fun args(name: String) = calls.last { it.first == name }.second
        fun arg(name: String) = args(name)[0]
    }

    fun bytes(vararg values: Int): List<Byte> = values.map { it.toByte() }

    /** Appends the checksum: the low byte of the sum of all bytes. */
    fun withCS(body: List<Byte>): List<Byte> = body + body.sumOf { it.toInt() }.toByte()

    /** 'M' frame: 0x4D, head, 16-bit length, body from byte 4 on, checksum. */
    fun mFrame(head: Int, vararg body: Int): List<Byte> {
        // The length counts the body plus the checksum byte. For a one-byte body such as 0x81, the
        // length is 2.
        val length = body.size + 1
        return withCS(bytes(0x4D, head, length shr 8, length and 0xFF, *body))
    }

    /** 'M' frame of the given total size, filled in by [set]; length and checksum added. */
    fun mFrame(head: Int, size: Int, set: IntArray.() -> Unit): List<Byte> {
        // The array is one shorter than the frame because withCS appends the checksum. The header
        // is written after set(), so it overrides anything set() put into bytes 0 to 3. The length
        // size-4 counts the bytes after the header, including the checksum.
        val body = IntArray(size - 1)
        body.set()
        body[0] = 0x4D; body[1] = head; body[2] = (size - 4) shr 8; body[3] = (size - 4) and 0xFF
        return withCS(bytes(*body))
    }

    /** WBP frame 'M' 'Q': 12-bit length (byte 2 low, high nibble of byte 3), command in byte 3's low nibble. */
    fun qFrame(cmd: Int, size: Int, set: IntArray.() -> Unit): List<Byte> {
        val body = IntArray(size - 1)
        body.set()
        // Example: size 446 gives 443 = 0x1BB, so byte 2 is 0xBB and byte 3 is (1 shl 4) or 1 =
        // 0x11 for command 1.
        body[0] = 0x4D; body[1] = 0x51; body[2] = (size - 3) and 0xFF; body[3] = ((size - 3) shr 8 shl 4) or cmd
        return withCS(bytes(*body))
    }

    /**
     * Char codes above 255 are cut to their low byte later by toByte.
     */
    fun IntArray.put(at: Int, text: String) = text.forEachIndexed { i, c -> this[at + i] = c.code }

    fun hex(array: ByteArray?) = array!!.joinToString("") { "%02X".format(it) }
    fun hex(list: List<Byte>) = hex(list.toByteArray())
}
