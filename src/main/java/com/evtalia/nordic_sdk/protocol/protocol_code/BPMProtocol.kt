/*
 * Builds the command frames sent to the device and parses the device's replies into readings,
 * user, version, time and info objects. The layout depends on protocol 3, 4 or 5, which
 * getInstance picks from the bpmType text. Each builder writes a frame that starts 0x4D, 0xFF,
 * then two length bytes and a command code, and ends with an additive checksum. Each builder also
 * records its command in currentCommand so a reply can be matched to it. solveDataResult validates
 * a reply, routes it and reports the fields through OnDataResponseListener. History, clear-history
 * and user-id commands need userNo; without it they first send the user read and resume through
 * onWriteCommand when that reply arrives.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import android.annotation.SuppressLint
import com.evtalia.nordic_sdk.Method.Companion.binaryStringToInt
import com.evtalia.nordic_sdk.Method.Companion.byteArrayOfInts
import com.evtalia.nordic_sdk.Method.Companion.byteArrayToIdString
import com.evtalia.nordic_sdk.Method.Companion.byteToBinaryString
import com.evtalia.nordic_sdk.Method.Companion.charToLong
import com.evtalia.nordic_sdk.Method.Companion.checkCS
import com.evtalia.nordic_sdk.Method.Companion.highPlusLowToInt
import com.evtalia.nordic_sdk.Method.Companion.stringToByteList
import com.evtalia.nordic_sdk.XlogUtils
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.CurrentAndMData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DRecordBPM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.User
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.VersionData
import java.text.SimpleDateFormat
import java.util.Date

/**
 * BPM protocol
 */
class BPMProtocol private constructor(var protocol: Int, listener: OnDataResponseListener?) {
    /**
     * Tag passed to XlogUtils.xLog for this class's log lines.
     */
    val TAG = "BPMProtocol"

    /**
     * Command codes are written into byte 4 of each outgoing frame. Longer replies echo the same
     * code in byte 4, and solveDataResult compares that byte against these values to choose a
     * parser.
     */
    val READ_HISTORY = 0x00
    val CLEAR_HISTORY = 0x03
    val DISCONNECT_BLE = 0x04
    val READ_USER_ID_AND_VERSION_DATA = 0x05
    val WRITE_USER_ID = 0x06
    val READ_LAST_DATA = 0x07
    val CLEAR_LAST_DATA = 0x08
    val READ_DEVICE_INFO = 0x0B
    val READ_DEVICE_TIME = 0x0C
    val WRITE_DEVICE_TIME = 0x0D
    val CHECK_TRANSMIT_OK = 0x0E
    val SERIAL_NUMBER = 0x0F
    /**
     * Number of id characters carried by the protocol 3 user-id frame, which is 11. Shorter ids
     * are padded with '0' up to this length. Protocols 4 and 5 use a literal 20 instead.
     */
    val USER_ID_LENGTH = 0x0B

    /**
     * May be null. Every callback is made with ?., so replies parsed while no listener is set are
     * simply dropped.
     */
    private var onDataResponseListener: OnDataResponseListener? = listener
    /**
     * Code of the last frame built. It is null until any builder runs, and solveDataResult drops
     * every reply while it is null. Six-byte replies carry no command code, so this field alone
     * decides which callback they reach.
     */
    private var currentCommand: Int? = null
    /**
     * A command deferred while userNo is unknown. readAllHistory, clearAllHistory or writeUserId
     * set it. It is used, then reset to null, when the user and version reply arrives.
     */
    private var nextCommand: Int? = null
    /**
     * Filled only from the user and version reply. It is cleared after each history, clear-history
     * or write-user-id reply, so each of those commands reads the user again the next time it is
     * issued.
     */
    private var userNo: Int? = null // maybe 1 or 2
    /**
     * Saved by writeUserId before its userNo check, so a deferred write can rebuild the frame from
     * the same values once userNo is known.
     */
    private var userId: String? = null
    private var userAge: Int? = null // user age

    init {
        // Logs the protocol number followed by "G Protocol". An unrecognised bpmType shows up here
        // as protocol 0.
        XlogUtils.xLog(TAG, "${protocol}G Protocol")
    }

    /**
     * Replaces the listener. Replies parsed afterwards go only to the new one.
     */
    fun setOnDataResponseListener(listener: OnDataResponseListener) {
        this.onDataResponseListener = listener
    }

    /**
     * Six-byte frame: header, length 2 (command byte plus checksum), command 0x05 and checksum.
     * The checksum is the plain sum of the preceding bytes, here 0x4D+0xFF+0x00+0x02+0x05 = 339.
     * Gated builders also return this frame in place of a deferred command.
     */
    fun readUserAndVersionData(): ByteArray {
        currentCommand = READ_USER_ID_AND_VERSION_DATA
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + READ_USER_ID_AND_VERSION_DATA.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, READ_USER_ID_AND_VERSION_DATA.toLong(), cs
        )
    }

    /**
     * Returns the history-read frame for the current protocol, or null for a protocol other than
     * 3, 4 or 5. Without userNo it stores READ_HISTORY in nextCommand and returns the user and
     * version read instead. The real frame reaches the listener through onWriteCommand once that
     * reply sets userNo.
     */
    @SuppressLint("SimpleDateFormat")
    fun readAllHistory(): ByteArray? {
        if (userNo != null) {
            currentCommand = READ_HISTORY
            var byteArray: ByteArray?
            when (protocol) {
                3 -> {
                    // The local clock is formatted and split back into numbers, so the device
                    // receives the phone's current date and time. SimpleDateFormat formats in the
                    // default time zone.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val nowDate = simpleDateFormat.format(Date())
                    val dateTime = nowDate.split(" ")
                    val dateArray = dateTime[0].split("-")
                    val timeArray = dateTime[1].split(":")

                    // Infix and binds looser than minus, so this is (year - 2000) masked to one
                    // byte: 2024 gives 24. The masks on the other fields leave values up to 59
                    // unchanged.
                    val year = dateArray[0].toLong() - 2000 and 0x00FFL
                    val month = dateArray[1].toLong() and 0x00FFL
                    val day = dateArray[2].toLong() and 0x00FFL
                    val hour = timeArray[0].toLong() and 0x00FFL
                    val minute = timeArray[1].toLong() and 0x00FFL
                    val second = timeArray[2].toLong() and 0x00FFL

                    // Length 8 covers the command, six time bytes and the checksum, giving a
                    // 12-byte frame. The checksum sums every byte before it.
                    val cs = 0x4D + 0xFF + 0x00 + 0x08 + READ_HISTORY + year + month + day +
                            hour + minute + second
                    byteArray = byteArrayOfInts(
                        0x4D, 0xFF, 0x00, 0x08, READ_HISTORY.toLong(), year, month, day, hour, minute,
                        second, cs
                    )
                }
                // Protocols 4 and 5 send six zero bytes and then the user number instead of the
                // time. Length 9 counts command, six reserved bytes, userNo and checksum, for a
                // 13-byte frame. The zeros add nothing to the checksum, so for userNo 1 it is
                // 0x4D+0xFF+0x09+0x00+1 = 342.
                4, 5 -> {
                    val reserved = byteArrayOfInts(0, 0, 0, 0, 0, 0)
                    val cs = 0x4D + 0xFF + 0x00 + 0x09 + READ_HISTORY.toLong() + 0 + 0 + 0 + 0 + 0 +
                            0 + userNo!!
                    byteArray = byteArrayOfInts(0x4D, 0xFF, 0x00, 0x09, READ_HISTORY.toLong()) +
                            reserved + byteArrayOfInts(userNo!!.toLong(), cs)
                }
                else -> {
                    byteArray = null
                }
            }

            return byteArray
        }
        // Reached only when userNo is null: it stores the request and asks for the user first.
        // Inside that call, currentCommand becomes READ_USER_ID_AND_VERSION_DATA.
        nextCommand = READ_HISTORY
        return readUserAndVersionData()
    }

    /**
     * Six-byte request with command 0x0B and checksum 0x4D+0xFF+0x02+0x0B = 345. Its reply is
     * parsed only under protocols 4 and 5, each of which has a device-info branch.
     */
    fun readDeviceInfo(): ByteArray {
        currentCommand = READ_DEVICE_INFO
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + READ_DEVICE_INFO.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, READ_DEVICE_INFO.toLong(), cs
        )
    }

    /**
     * Six-byte request with command 0x0C and checksum 345+1 = 346. Its reply is parsed only under
     * protocols 4 and 5.
     */
    fun readDeviceTime(): ByteArray {
        currentCommand = READ_DEVICE_TIME
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + READ_DEVICE_TIME.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, READ_DEVICE_TIME.toLong(), cs
        )
    }

    /**
     * Uses the same userNo gate as readAllHistory. Protocol 3 sends a bare six-byte command.
     * Protocols 4 and 5 add the user number, raising the length to 3 and the frame to seven bytes.
     * The reply is a six-byte status frame, after which userNo is cleared.
     */
    fun clearAllHistory(): ByteArray? {
        if (userNo != null) {
            currentCommand = CLEAR_HISTORY
            var byteArray: ByteArray?
            when (protocol) {
                3 -> {
                    val cs =
                        0x4D + 0xFF + 0x00 + 0x02 + CLEAR_HISTORY.toLong() // = cs(d[0] ~ d[i-1])
                    byteArray = byteArrayOfInts(
                        0x4D, 0xFF, 0x00, 0x02, CLEAR_HISTORY.toLong(), cs
                    )
                }
                4, 5 -> {
                    // The user number is summed along with the other bytes: for userNo 2 this
                    // gives 0x4D+0xFF+0x03+0x03+2 = 340.
                    val cs =
                        0x4D + 0xFF + 0x00 + 0x03 + CLEAR_HISTORY.toLong() + userNo!!// = cs(d[0] ~ d[i-1])
                    byteArray = byteArrayOfInts(
                        0x4D, 0xFF, 0x00, 0x03, CLEAR_HISTORY.toLong(), userNo!!.toLong(), cs
                    )
                }
                else -> {
                    byteArray = null
                }
            }

            return byteArray
        }
        // No user known yet: the clear is stored in nextCommand and replayed after the user reply.
        nextCommand = CLEAR_HISTORY
        return readUserAndVersionData()
    }

    /**
     * Six-byte command 0x04. No branch of solveDataResult matches a reply to it, so it produces no
     * callback.
     */
    fun disconnect(): ByteArray {
        currentCommand = DISCONNECT_BLE
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + DISCONNECT_BLE.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, DISCONNECT_BLE.toLong(), cs
        )
    }

    /**
     * Six-byte command 0x07. Under every protocol a six-byte reply gives the no-argument
     * onResponseBPMReadLastData, while a longer reply is parsed into a CurrentAndMData.
     */
    fun readLastData(): ByteArray {
        currentCommand = READ_LAST_DATA
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + READ_LAST_DATA.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, READ_LAST_DATA.toLong(), cs
        )
    }

    /**
     * Six-byte command 0x08. The reply reports success when its byte 4 equals 0x81, under all
     * three protocols.
     */
    fun clearLastData(): ByteArray {
        currentCommand = CLEAR_LAST_DATA
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + CLEAR_LAST_DATA.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, CLEAR_LAST_DATA.toLong(), cs
        )
    }

    /**
     * Uses the same clock encoding as the protocol 3 history read, but is sent under every
     * protocol with command 0x0D, length 8 and a 12-byte frame. A six-byte reply reaches
     * onResponseBPMWriteDeviceTime only under protocols 4 and 5; the protocol 3 branch has no case
     * for it.
     */
    @SuppressLint("SimpleDateFormat")
    fun writeDeviceTime(): ByteArray {
        currentCommand = WRITE_DEVICE_TIME
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val nowDate = simpleDateFormat.format(Date())
        val dateTime = nowDate.split(" ")
        val dateArray = dateTime[0].split("-")
        val timeArray = dateTime[1].split(":")

        // For example, 2031-07-05 09:08:07 is encoded as the bytes 31, 7, 5, 9, 8, 7.
        val year = dateArray[0].toLong() - 2000 and 0x00FFL
        val month = dateArray[1].toLong() and 0x00FFL
        val day = dateArray[2].toLong() and 0x00FFL
        val hour = timeArray[0].toLong() and 0x00FFL
        val minute = timeArray[1].toLong() and 0x00FFL
        val second = timeArray[2].toLong() and 0x00FFL

        // The checksum is left as the full sum here, without a mask. For the example time it is
        // 0x4D+0xFF+0x08+0x0D+31+7+5+9+8+7 = 420.
        val cs = 0x4D + 0xFF + 0x00 + 0x08 + WRITE_DEVICE_TIME + year + month + day + hour + minute +
                second
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x08, WRITE_DEVICE_TIME.toLong(), year, month, day, hour, minute, second, cs
        )
    }

    /**
     * @param id user's id
     * @param age user's age
     */
    fun writeUserId(id: String, age: Int): ByteArray? {
        // Stored before the gate, so the deferred path in solveDataResult can call
        // writeUserId(userId!!, userAge!!) again with the same values.
        this.userId = id
        this.userAge = age
        if (userNo != null) {
            currentCommand = WRITE_USER_ID
            var byteArray: ByteArray?
            when (protocol) {
                3 -> {
                    // Pads with '0' characters to 11: "12345" becomes "12345000000" and an empty
                    // id becomes eleven '0' characters. An id longer than 11 gets no padding, and
                    // only its first 11 characters are sent.
                    var userId = this.userId!!
                    for (i in 0 until USER_ID_LENGTH - this.userId!!.length) {
                        userId += "0"
                    }
                    // Each character of the padded string, indices 0 to 10, becomes one frame byte
                    // through charToLong.
                    val userId0 = charToLong(userId[0])
                    val userId1 = charToLong(userId[1])
                    val userId2 = charToLong(userId[2])
                    val userId3 = charToLong(userId[3])
                    val userId4 = charToLong(userId[4])
                    val userId5 = charToLong(userId[5])
                    val userId6 = charToLong(userId[6])
                    val userId7 = charToLong(userId[7])
                    val userId8 = charToLong(userId[8])
                    val userId9 = charToLong(userId[9])
                    val userId10 = charToLong(userId[10])
                    // This sum is masked to its low byte, so a total of 0x3A7 becomes 0xA7. Length
                    // 14 counts the command, 11 id bytes, age and checksum, for an 18-byte frame.
                    val cs =
                        (0x4D + 0xFF + 0x00 + 0x0E + WRITE_USER_ID + userId0 + userId1 + userId2 + userId3 +
                                userId4 + userId5 + userId6 + userId7 + userId8 + userId9 + userId10 +
                                this.userAge!!) and 0xFFL
                    byteArray = byteArrayOfInts(
                        0x4D, 0xFF, 0x00, 0x0E, WRITE_USER_ID.toLong(), userId0, userId1, userId2, userId3,
                        userId4, userId5, userId6, userId7, userId8, userId9, userId10,
                        this.userAge!!.toLong(), cs
                    )
                }
                // Protocols 4 and 5 pad the id to 20 characters and insert the user number right
                // after the command. Length 24 covers command, userNo, 20 id bytes, age and
                // checksum, giving a 28-byte frame.
                4, 5 -> {
                    var userId = this.userId!!
                    for (i in 0 until (20 - this.userId!!.length)) {
                        userId += "0"
                    }
                    val userId0 = charToLong(userId[0])
                    val userId1 = charToLong(userId[1])
                    val userId2 = charToLong(userId[2])
                    val userId3 = charToLong(userId[3])
                    val userId4 = charToLong(userId[4])
                    val userId5 = charToLong(userId[5])
                    val userId6 = charToLong(userId[6])
                    val userId7 = charToLong(userId[7])
                    val userId8 = charToLong(userId[8])
                    val userId9 = charToLong(userId[9])
                    val userId10 = charToLong(userId[10])
                    val userId11 = charToLong(userId[11])
                    val userId12 = charToLong(userId[12])
                    val userId13 = charToLong(userId[13])
                    val userId14 = charToLong(userId[14])
                    val userId15 = charToLong(userId[15])
                    val userId16 = charToLong(userId[16])
                    val userId17 = charToLong(userId[17])
                    val userId18 = charToLong(userId[18])
                    val userId19 = charToLong(userId[19])
                    // Masked to one byte like the protocol 3 checksum. userNo and age enter the
                    // sum in the same positions they hold in the frame.
                    val cs =
                        (0x4D + 0xFF + 0x00 + 0x18 + WRITE_USER_ID + userNo!! + userId0 + userId1 +
                                userId2 + userId3 + userId4 + userId5 + userId6 + userId7 + userId8 +
                                userId9 + userId10 + userId11 + userId12 + userId13 + userId14 +
                                userId15 + userId16 + userId17 + userId18 + userId19 + this.userAge!!) and 0xFFL
                    byteArray = byteArrayOfInts(
                        0x4D, 0xFF, 0x00, 0x18, WRITE_USER_ID.toLong(), userNo!!.toLong(), userId0, userId1, userId2,
                        userId3,
                        userId4, userId5, userId6, userId7, userId8, userId9, userId10, userId11,
                        userId12, userId13, userId14, userId15, userId16, userId17, userId18,
                        userId19, this.userAge!!.toLong(), cs
                    )
                }
                else -> {
                    byteArray = null
                }
            }

            return byteArray
        }
        // Without a user number the write is stored; the saved id and age let solveDataResult
        // rebuild it later.
        nextCommand = WRITE_USER_ID
        return readUserAndVersionData()
    }

    /**
     * Six-byte command 0x0E. Under all three protocols the six-byte reply reports true only when
     * its byte 4 is 0x81.
     */
    fun checkTransmitOk(): ByteArray {
        currentCommand = CHECK_TRANSMIT_OK
        val cs =
            0x4D + 0xFF + 0x00 + 0x02 + CHECK_TRANSMIT_OK.toLong() // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, CHECK_TRANSMIT_OK.toLong(), cs
        )
    }

    /**
     * The only fixed command with a parameter byte, which is always 0. That makes the length 3,
     * the frame seven bytes and the checksum 0x4D+0xFF+0x03+0x0F+0 = 350. A six-byte reply reports
     * an empty serial under protocols 3 and 4.
     */
    fun readSerialNumber(): ByteArray {
        currentCommand = SERIAL_NUMBER
        val cs =
            0x4D + 0xFF + 0x00 + 0x03 + SERIAL_NUMBER.toLong() + 0 // = cs(d[0] ~ d[i-1])
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x03, SERIAL_NUMBER.toLong(), 0, cs
        )
    }

    // -------------------------------------Resolve Start-----------------------------------------
    fun solveDataResult(data: String) {
        // Converts the string form with stringToByteList and hands it to the list parser, so every
        // rule of that overload applies.
        this.solveDataResult(stringToByteList(data))
    }

    /**
     * Entry point for every reply. The list must hold at least four bytes, since bytes 2 and 3 are
     * read before any size check, and as many as the chosen parser's highest index. Replies are
     * ignored while currentCommand is null, when the length does not match, when checkCS rejects
     * them, or when protocol is not 3, 4 or 5.
     */
    fun solveDataResult(data: List<Byte>) {
        if (currentCommand != null) {
            // Length rule: the total size must equal 4 plus the value highPlusLowToInt gives for
            // bytes 2 and 3. A six-byte status reply therefore passes only when those bytes give
            // 2.
            if (data.size == 4 + highPlusLowToInt(arrayOf(data[2], data[3])) && checkCS(data)) {
                when (protocol) {
                    3 -> {
                        // A six-byte reply carries a status byte, not a command code, so
                        // currentCommand picks the callback. The nested conditions act like a
                        // when, checked in the order CLEAR_HISTORY, WRITE_USER_ID,
                        // CLEAR_LAST_DATA, CHECK_TRANSMIT_OK, READ_LAST_DATA, SERIAL_NUMBER. Any
                        // other current command produces no callback.
                        if (data.size == 6) {
                            if (currentCommand == null || currentCommand != CLEAR_HISTORY) {
                                if (currentCommand == null || currentCommand != WRITE_USER_ID) {
                                    if (currentCommand == null || currentCommand != CLEAR_LAST_DATA) {
                                        if (currentCommand == null || currentCommand != CHECK_TRANSMIT_OK) {
                                            if (currentCommand == null || currentCommand != READ_LAST_DATA) {
                                                if (currentCommand == null || currentCommand != SERIAL_NUMBER) {
                                                } else {
                                                    // A short reply to the serial request reports an
                                                    // empty serial number.
                                                    onDataResponseListener?.onResponseBPMReadSerialNumber("")
                                                }
                                            } else {
                                                onDataResponseListener?.onResponseBPMReadLastData()
                                            }
                                        } else {
                                            // Success means byte 4 equals 0x81; any other status
                                            // value reports false.
                                            val result = data[4].toUByte().toInt() == 0x81
                                            onDataResponseListener?.onResponseBPMCheckTransmitOk(
                                                result
                                            )
                                        }
                                    } else {
                                        val result = data[4].toUByte().toInt() == 0x81
                                        onDataResponseListener?.onResponseBPMClearLastData(result)
                                    }
                                } else {
                                    val result = data[4].toUByte().toInt() == 0x81
                                    onDataResponseListener?.onResponseBPMWriteUserId(result)
                                    // Clearing userNo after a user-id reply makes the next gated
                                    // command fetch the user again first.
                                    userNo = null
                                }
                            } else {
                                val result = data[4].toUByte().toInt() == 0x81
                                onDataResponseListener?.onResponseBPMClearAllHistory(result)
                                // Same reset after a clear-history reply, so the following gated
                                // command starts with a user read.
                                userNo = null
                            }
                        } else if (data[4].toUByte().toInt() == READ_HISTORY) { // response ble read history
                            val mData = ArrayList<CurrentAndMData>()
                            // Seven-byte records start at index 33 and run up to, but not
                            // including, the last byte, the checksum. The upper bound works out to
                            // data.size - 1. A 48-byte reply gives records at 33 and 40; a reply
                            // of 34 bytes or fewer gives none.
                            for (i in 33 until 33 + (data.size - 33 - 1) step 7) {
                                val mMap = mutableMapOf<String, Int>()
                                mMap["sbp1"] =
                                    data[i].toUByte().toInt()
                                mMap["dbp1"] =
                                    data[i + 1].toUByte().toInt()
                                mMap["pulse1"] =
                                    data[i + 2].toUByte().toInt()
                                // Month, date and hour share two bytes. Month takes characters 0-1
                                // of the second byte's string followed by characters 0-1 of the
                                // first. Date takes characters 2-7 of the first and hour
                                // characters 2-7 of the second. For arr1 "01001111" and arr2
                                // "10001010", month is read from "1001", date from "001111" and
                                // hour from "001010".
                                val arr1 = byteToBinaryString(data[i + 3])
                                val arr2 = byteToBinaryString(data[i + 4])
                                mMap["month"] = binaryStringToInt(
                                    "${arr2[0]}${arr2[1]}${arr1[0]}${arr1[1]}"
                                )
                                mMap["date"] = binaryStringToInt(
                                    "${arr1[2]}${arr1[3]}${arr1[4]}${arr1[5]}${arr1[6]}${arr1[7]}"
                                )
                                mMap["hour"] = binaryStringToInt(
                                    "${arr2[2]}${arr2[3]}${arr2[4]}${arr2[5]}${arr2[6]}${arr2[7]}"
                                )
                                mMap["minute"] =
                                    data[i + 5].toUByte().toInt()
                                // The seventh byte packs a state bit in character 0, a result flag
                                // in character 1, and the year offset from 2000 in characters 2-7.
                                val arr = byteToBinaryString(data[i + 6])
                                val mamState = binaryStringToInt(arr[0].toString())
                                val result = binaryStringToInt(arr[1].toString()) == 1 // arr[1] == 1
                                val year = binaryStringToInt(
                                    "${arr[2]}${arr[3]}${arr[4]}${arr[5]}${arr[6]}${arr[7]}"
                                ) + 2000
                                // Every protocol 3 record is built with the fixed value 2 and
                                // isSingle = true.
                                mData.add(
                                    CurrentAndMData(
                                        mMap["sbp1"]!!,
                                        mMap["dbp1"]!!,
                                        mMap["pulse1"]!!,
                                        mMap["date"]!!,
                                        mMap["hour"]!!,
                                        mMap["month"]!!,
                                        mMap["minute"]!!,
                                        mamState,
                                        result,
                                        year,
                                        2,
                                        isSingle = true
                                    )
                                )
                            }
                            // Bytes 5 to 9 fill the record header, followed by the parsed list.
                            // Protocols 4 and 5 use the same header layout.
                            val dRecord = DRecordBPM(
                                data[5].toUByte().toInt(),
                                data[6].toUByte().toInt(),
                                data[7].toUByte().toInt(),
                                data[8].toUByte().toInt(),
                                data[9].toUByte().toInt(),
                                cList = mData
                            )
                            onDataResponseListener?.onResponseBPMReadHistory(dRecord)
                            // userNo is cleared so that the next gated command re-reads the user.
                            userNo = null
                        } else if (data[4].toUByte().toInt() == READ_USER_ID_AND_VERSION_DATA) { // response ble read versionData
                            // The protocol 3 reply holds a single user block: number at byte 5, an
                            // 11-byte UTF-8 id at 6-16 matching USER_ID_LENGTH, and age at 17. A
                            // 3-character version follows at 18-20.
                            val userNo = data[5].toUByte().toInt()
                            val id = byteArrayOf(
                                data[6], data[7], data[8], data[9],
                                data[10], data[11], data[12], data[13], data[14], data[15], data[16]
                            ).toString(Charsets.UTF_8)
                            val age = data[17].toUByte().toInt()
                            val version = byteArrayOf(
                                data[18], data[19], data[20]
                            ).toString(Charsets.UTF_8)
                            // Bytes 21-23 hold the version date as year offset from 2000, month
                            // and day. Bytes 24 and 25 give maxUser and maxMemory.
                            val vYear = data[21] + 2000
                            val vMonth = data[22].toUByte().toInt()
                            val vDate = data[23].toUByte().toInt()
                            val maxUser = data[24].toUByte().toInt()
                            val maxMemory = data[25].toUByte().toInt()
                            // Only characters 5, 6 and 7 of this feature byte are read under
                            // protocol 3; protocols 4 and 5 read more of the same byte.
                            val arr = byteToBinaryString(data[26])
                            val mamGeneral = arr[5].toString() == "1"
                            val afib = arr[6].toString() == "1"
                            val ihb = arr[7].toString() == "1"
                            // The battery byte is in tenths: 58 gives 5.8.
                            val battery = data[27].toUByte().toInt() / 10.0f
                            val user = User(userNo, id, age)
                            val versionData = VersionData(
                                version = version,
                                vYear = vYear,
                                vMonth = vMonth,
                                vDate = vDate,
                                maxUser = maxUser,
                                maxMemory = maxMemory,
                                mamGeneral = mamGeneral,
                                afib = afib,
                                ihb = ihb,
                                battery = battery,
                            )
                            // userNo must be set before the deferred dispatch below, because
                            // readAllHistory, clearAllHistory and writeUserId check it. If it were
                            // still null they would defer again and return another user read.
                            this.userNo = userNo
                            onDataResponseListener?.onResponseBPMReadUserAndVersionData(
                                user,
                                versionData
                            )
                            // Resumes the command stored in nextCommand, checked in the order
                            // READ_HISTORY, WRITE_USER_ID, CLEAR_HISTORY. The rebuilt frame goes
                            // to onWriteCommand with a label, and nextCommand is cleared. If
                            // nothing is stored, no frame is produced.
                            if (nextCommand == null || nextCommand != READ_HISTORY) {
                                if (nextCommand == null || nextCommand != WRITE_USER_ID) {
                                    if (nextCommand == null || nextCommand != CLEAR_HISTORY) {
                                    } else {
                                        // clear All History
                                        onDataResponseListener?.onWriteCommand(
                                            clearAllHistory(),
                                            "clear history"
                                        )
                                        nextCommand = null
                                    }
                                } else {
                                    // write user Id
                                    onDataResponseListener?.onWriteCommand(
                                        writeUserId(userId!!, userAge!!),
                                        "write user id"
                                    )
                                    nextCommand = null
                                }
                            } else {
                                // read history
                                onDataResponseListener?.onWriteCommand(
                                    readAllHistory(),
                                    "read history"
                                )
                                nextCommand = null
                            }
                        } else if (data[4].toUByte().toInt() == READ_LAST_DATA) { // response ble read last data
                            // Protocol 3 last-data reply: bytes 5-7 go straight to the listener,
                            // and the reading starts at byte 12. It is packed in the same
                            // seven-byte form as a history record, so the month, date, hour and
                            // year bit positions match the loop above.
                            val sbp1 = data[12].toUByte().toInt()
                            val dbp1 = data[13].toUByte().toInt()
                            val pulse1 = data[14].toUByte().toInt()
                            val arr1 = byteToBinaryString(data[15])
                            val arr2 = byteToBinaryString(data[16])
                            val month = binaryStringToInt(
                                "${arr2[0]}${arr2[1]}${arr1[0]}${arr1[1]}"
                            )
                            val date = binaryStringToInt(
                                "${arr1[2]}${arr1[3]}${arr1[4]}${arr1[5]}${arr1[6]}${arr1[7]}"
                            )
                            val hour = binaryStringToInt(
                                "${arr2[2]}${arr2[3]}${arr2[4]}${arr2[5]}${arr2[6]}${arr2[7]}"
                            )
                            val minute = data[17].toUByte().toInt()
                            val arr = byteToBinaryString(data[18])
                            val mamState = binaryStringToInt(arr[0].toString())
                            val result = binaryStringToInt(arr[1].toString()) == 1 // arr[1] == 1
                            val year = binaryStringToInt(
                                "${arr[2]}${arr[3]}${arr[4]}${arr[5]}${arr[6]}${arr[7]}"
                            ) + 2000
                            val cmData = CurrentAndMData(
                                sbp1 = sbp1, dbp1 = dbp1, pulse1 = pulse1,
                                month = month, hour = hour, date = date, minute = minute,
                                mamState = mamState, result = result, year = year
                            )
                            // Protocol 3 fills only three of the header arguments, so mode and
                            // currentMode arrive as null.
                            onDataResponseListener?.onResponseBPMReadLastData(
                                historyMeasurementNumber = data[5].toUByte().toInt(),
                                userNumber = data[6].toUByte().toInt(),
                                mamState = data[7].toUByte().toInt(),
                                dRecord = cmData
                            )
                        } else if (data[4].toUByte().toInt() == SERIAL_NUMBER) { // response ble read serial number
                            // Only a zero status in byte 5 yields a callback. Protocol 3 renders
                            // each of the 20 bytes at 6-25 as its unsigned decimal number and
                            // joins them with no separator, so bytes 1, 23, 0 give "1230".
                            if (data[5].toUByte().toInt() == 0) {
                                var serialNumber = ""
                                for (index in 6 until 6 + 20) {
                                    serialNumber += "${data[index].toUByte().toInt()}"
                                }
                                onDataResponseListener?.onResponseBPMReadSerialNumber(serialNumber)
                            }
                        }
                    }
                    4 -> {
                        if (data.size == 6) {  // handle CLEAR_HISTORY, WRITE_USER_ID, WRITE_DEVICE_TIME, CHECK_TRANSMIT_OK, CLEAR_LAST_DATA, READ_LAST_DATA, SERIAL_NUMBER
                            // A six-byte reply equal to this fixed frame is reported as a NACK
                            // before currentCommand is consulted. List equality compares the bytes
                            // one by one.
                            val NACKResponse = byteArrayOf(
                                0x4D, 0x3A, 0x00, 0x02, 0x91.toByte(), 0x1A
                            ).toList()
                            if (data == NACKResponse) {
                                onDataResponseListener?.onResponseBPMNack()
                            } else {
                                // Same ordered dispatch as protocol 3, but with WRITE_DEVICE_TIME
                                // added and CHECK_TRANSMIT_OK checked before CLEAR_LAST_DATA. The
                                // command constants are distinct, so at most one branch can match.
                                if (currentCommand == null || currentCommand != CLEAR_HISTORY) {
                                    if (currentCommand == null || currentCommand != WRITE_USER_ID) {
                                        if (currentCommand == null || currentCommand != WRITE_DEVICE_TIME) {
                                            if (currentCommand == null || currentCommand != CHECK_TRANSMIT_OK) {
                                                if (currentCommand == null || currentCommand != CLEAR_LAST_DATA) {
                                                    if (currentCommand == null || currentCommand != READ_LAST_DATA) {
                                                        if (currentCommand == null || currentCommand != SERIAL_NUMBER) {
                                                        } else {
                                                            onDataResponseListener?.onResponseBPMReadSerialNumber(
                                                                ""
                                                            )
                                                        }
                                                    } else {
                                                        onDataResponseListener?.onResponseBPMReadLastData()
                                                    }
                                                } else {
                                                    val result =
                                                        data[4].toUByte().toInt() == 0x81
                                                    onDataResponseListener?.onResponseBPMClearLastData(
                                                        result
                                                    )
                                                }
                                            } else {
                                                val result =
                                                    data[4].toUByte().toInt() == 0x81
                                                onDataResponseListener?.onResponseBPMCheckTransmitOk(
                                                    result
                                                )
                                            }
                                        } else {
                                            val result =
                                                data[4].toUByte().toInt() == 0x81
                                            onDataResponseListener?.onResponseBPMWriteDeviceTime(
                                                result
                                            )
                                        }
                                    } else {
                                        val result = data[4].toUByte().toInt() == 0x81
                                        onDataResponseListener?.onResponseBPMWriteUserId(result)
                                        userNo = null
                                    }
                                } else {
                                    val result = data[4].toUByte().toInt() == 0x81
                                    onDataResponseListener?.onResponseBPMClearAllHistory(result)
                                    userNo = null
                                }
                            }
                        } else if (data[4].toUByte().toInt() == READ_HISTORY) { // response ble read history
                            val mData = ArrayList<CurrentAndMData>()
                            // Protocol 4 records are ten bytes long, starting at index 42 and
                            // running up to the checksum. A 63-byte reply gives records at 42 and
                            // 52. Only bytes i to i+8 of each record are read.
                            for (i in 42 until 42 + (data.size - 42 - 1) step 10) {
                                val mMap = mutableMapOf<String, Int>()
                                mMap["sbp1"] =
                                    data[i].toUByte().toInt()
                                mMap["dbp1"] =
                                    data[i + 1].toUByte().toInt()
                                mMap["pulse1"] =
                                    data[i + 2].toUByte().toInt()
                                // Unpacked layout: year offset, month, date, hour and minute each
                                // take a whole byte, at i+3 to i+7.
                                mMap["year"] =
                                    data[i + 3] + 2000
                                mMap["month"] =
                                    data[i + 4].toUByte().toInt()
                                mMap["date"] =
                                    data[i + 5].toUByte().toInt()
                                mMap["hour"] =
                                    data[i + 6].toUByte().toInt()
                                mMap["minute"] =
                                    data[i + 7].toUByte().toInt()
                                // The flag byte: character 0 is the cuff mode digit, 1 and 2 are
                                // the afib and ihb flags, 3-4 a two-bit mam value, and 5-7 the
                                // g-sensor state.
                                val arr = byteToBinaryString(data[i + 8])
                                var mam = 0
                                // Characters 3 and 4 are read as a two-bit number: "01" gives 1
                                // and "10" gives 2.
                                when {
                                    arr[3].toString() == "0" && arr[4].toString() == "0" -> {
                                        mam = 0
                                    }
                                    arr[3].toString() == "0" && arr[4].toString() == "1" -> {
                                        mam = 1
                                    }
                                    arr[3].toString() == "1" && arr[4].toString() == "0" -> {
                                        mam = 2
                                    }
                                    arr[3].toString() == "1" && arr[4].toString() == "1" -> {
                                        mam = 3
                                    }
                                }
                                var gSensor = ""
                                // A g-sensor state is named only when character 5 is "1". With "0"
                                // there, characters 6 and 7 are ignored and the fallback text is
                                // used.
                                when {
                                    arr[5].toString() == "1" && arr[6].toString() == "0" && arr[7].toString() == "0" -> {
                                        gSensor = "G-Sensor normal"
                                    }
                                    arr[5].toString() == "1" && arr[6].toString() == "0" && arr[7].toString() == "1" -> {
                                        gSensor = "G-Sensor up"
                                    }
                                    arr[5].toString() == "1" && arr[6].toString() == "1" && arr[7].toString() == "0" -> {
                                        gSensor = "G-Sensor down"
                                    }
                                    arr[5].toString() == "1" && arr[6].toString() == "1" && arr[7].toString() == "1" -> {
                                        gSensor = "G-Sensor MAM up & down"
                                    }
                                    else -> {
                                        gSensor = "Without G-Sensor status (don’t care g1 & g2)"
                                    }
                                }
                                // result is true when either the afib or the ihb character is set.
                                val result = arr[1].toString() == "1" || arr[2].toString() == "1"
                                mData.add(
                                    CurrentAndMData(
                                        sbp1 = mMap["sbp1"]!!,
                                        dbp1 = mMap["dbp1"]!!,
                                        pulse1 = mMap["pulse1"]!!,
                                        month = mMap["month"]!!,
                                        hour = mMap["hour"]!!,
                                        date = mMap["date"]!!,
                                        minute = mMap["minute"]!!,
                                        mamState = mam,
                                        result = result,
                                        year = mMap["year"]!!,
                                        cuffMode = arr[0].toString().toInt(),
                                        afibResult = arr[1].toString() == "1",
                                        ihbResult = arr[2].toString() == "1",
                                        isSingle = false
                                    )
                                )
                            }
                            // The header from bytes 5-9 is built the same way as under protocol 3.
                            val dRecord = DRecordBPM(
                                data[5].toUByte().toInt(),
                                data[6].toUByte().toInt(),
                                data[7].toUByte().toInt(),
                                data[8].toUByte().toInt(),
                                data[9].toUByte().toInt(),
                                cList = mData
                            )
                            onDataResponseListener?.onResponseBPMReadHistory(dRecord)
                            // Resets the user after a history read, matching the other gated
                            // replies.
                            userNo = null
                        } else if (data[4].toUByte().toInt() == READ_USER_ID_AND_VERSION_DATA) { // response ble read versionData
                            // The protocol 4 reply has two user slots: user 1's 20-byte id at 6-25
                            // with age at 26, and user 2's id at 27-46 with age at 47. Byte 5
                            // picks which slot is reported; any other value gives the placeholder
                            // id and age 0.
                            val userNo = data[5].toUByte().toInt()
                            val id: String
                            val age: Int
                            when (userNo) {
                                1 -> {
                                    id = byteArrayOf(
                                        data[6], data[7], data[8], data[9],
                                        data[10], data[11], data[12], data[13], data[14], data[15],
                                        data[16], data[17], data[18], data[19], data[20], data[21],
                                        data[22], data[23], data[24], data[25]
                                    ).toString(Charsets.UTF_8)
                                    age = data[26].toUByte().toInt()
                                }
                                2 -> {
                                    id = byteArrayOf(
                                        data[27], data[28], data[29], data[30],
                                        data[31], data[32], data[33], data[34], data[35], data[36],
                                        data[37], data[38], data[39], data[40], data[41], data[42],
                                        data[43], data[44], data[45], data[46]
                                    ).toString(Charsets.UTF_8)
                                    age = data[47].toUByte().toInt()
                                }
                                else -> {
                                    id = "userNo error"
                                    age = 0
                                }
                            }
                            // The version text at 48-50 is upper-cased before the "Y" prefix check
                            // further down.
                            val version = byteArrayOf(
                                data[48], data[49], data[50]
                            ).toString(Charsets.UTF_8).uppercase()
                            val vYear = data[51] + 2000
                            val vMonth = data[52].toUByte().toInt()
                            val vDate = data[53].toUByte().toInt()
                            val maxUser = data[54].toUByte().toInt()
                            val maxMemory = data[55].toUByte().toInt()
                            // Feature byte: characters 1-7 map to tubeless, g-sensor, apc afib,
                            // arm-or-wrist, mam, afib and ihb. Character 0 is not read.
                            val arr = byteToBinaryString(data[56])
                            val tubeless = arr[1].toString() == "1"
                            val gSensor = arr[2].toString() == "1"
                            val apcGAfib = arr[3].toString() == "1"
                            val armOrWrist = arr[4].toString() == "1"
                            val mamGeneral = arr[5].toString() == "1"
                            val afib = arr[6].toString() == "1"
                            val ihb = arr[7].toString() == "1"
                            val battery = data[57].toUByte().toInt() / 10.0f
                            // The firmware text is built from bytes 58 and 59. The major byte
                            // becomes two characters: 0 turns into "10" and values below 10 get a
                            // leading zero; those two characters form the first two parts. So 1
                            // and 14 give "V0.1.14", 10 and 3 give "V1.0.03", and 0 and 5 give
                            // "V1.0.05". A major value of 100 or more keeps only its first two
                            // digits.
                            val tempFirmVersionLb = data[58].toUByte().toInt()
                            val tempFirmVersionLs = data[59].toUByte().toInt()
                            val firmVersionMajor = if (tempFirmVersionLb == 0) {
                                "10"
                            } else if (tempFirmVersionLb < 10) {
                                "0$tempFirmVersionLb"
                            } else {
                                "$tempFirmVersionLb"
                            }
                            val firmVersionMinor = if (tempFirmVersionLs < 10) {
                                "0$tempFirmVersionLs"
                            } else {
                                "$tempFirmVersionLs"
                            }
                            // Setting byte 60 maps 0, 1 and 2 to display texts; any other value
                            // gives an empty string.
                            val premierSetting = when (data[60].toUByte().toInt()) {
                                0 -> {
                                    "Don’t Display"
                                }
                                1 -> {
                                    "Display IHB"
                                }
                                2 -> {
                                    "Display PAD"
                                }
                                else -> {
                                    ""
                                }
                            }
                            // Byte 61 is passed through unchanged as currentMode.
                            val currentMode = data[61].toUByte().toInt()
                            var resultFirmVersion =
                                "V${firmVersionMajor[0]}.${firmVersionMajor[1]}.$firmVersionMinor"
                            // A version starting with "Y" that reports "V1.0.14" is reported as
                            // "V1.0.13"; every other combination passes through unchanged.
                            if (version.startsWith("Y") && resultFirmVersion == "V1.0.14") {
                                resultFirmVersion = "V1.0.13"
                            }
                            val user = User(userNo, id, age)
                            val versionData = VersionData(
                                version = version,
                                vYear = vYear,
                                vMonth = vMonth,
                                vDate = vDate,
                                maxUser = maxUser,
                                maxMemory = maxMemory,
                                option_tubeless = tubeless,
                                option_g_sensor = gSensor,
                                apcGerneralAfib = apcGAfib,
                                option_isArm = armOrWrist,
                                mamGeneral = mamGeneral,
                                afib = afib,
                                ihb = ihb,
                                battery = battery,
                                firmVersion = resultFirmVersion,
                                premierSetting = premierSetting,
                                currentMode = currentMode
                            )
                            // Set before the resumption below for the same reason as under
                            // protocol 3.
                            this.userNo = userNo
                            onDataResponseListener?.onResponseBPMReadUserAndVersionData(
                                user,
                                versionData
                            )
                            // Same ordered resumption of the stored command as under protocol 3.
                            if (nextCommand == null || nextCommand != READ_HISTORY) {
                                if (nextCommand == null || nextCommand != WRITE_USER_ID) {
                                    if (nextCommand == null || nextCommand != CLEAR_HISTORY) {
                                    } else {
                                        // clear All History
                                        onDataResponseListener?.onWriteCommand(
                                            clearAllHistory(),
                                            "clear history"
                                        )
                                        nextCommand = null
                                    }
                                } else {
                                    // write user Id
                                    onDataResponseListener?.onWriteCommand(
                                        writeUserId(userId!!, userAge!!),
                                        "write user id"
                                    )
                                    nextCommand = null
                                }
                            } else {
                                // read history
                                onDataResponseListener?.onWriteCommand(
                                    readAllHistory(),
                                    "read history"
                                )
                                nextCommand = null
                            }
                        } else if (data[4].toUByte().toInt() == READ_DEVICE_INFO) { // response ble read device info
                            // Device info: a 6-byte id at 6-11, formatted by byteArrayToIdString,
                            // and a connection letter at 12. Counters sit at 14-16 (three bytes)
                            // and in two-byte pairs at 18-19, 21-22, 24-25 and 27-28. Bytes 13,
                            // 17, 20, 23 and 26 are skipped.
                            val id = byteArrayToIdString(
                                arrayOf(data[6], data[7], data[8], data[9], data[10], data[11])
                            )
                            // 'B' and 'U' are compared by character code; any other byte gives
                            // "x".
                            val connectType = when (data[12].toUByte().toInt()) {
                                'B'.code -> {
                                    "Bluetooth"
                                }
                                'U'.code -> {
                                    "only USB"
                                }
                                else -> {
                                    "x"
                                }
                            }
                            val measurement = highPlusLowToInt(arrayOf(data[14], data[15], data[16]))
                            val error01 = highPlusLowToInt(arrayOf(data[18], data[19]))
                            val error02 = highPlusLowToInt(arrayOf(data[21], data[22]))
                            val error03 = highPlusLowToInt(arrayOf(data[24], data[25]))
                            val error05 = highPlusLowToInt(arrayOf(data[27], data[28]))
                            val deviceInfo = DeviceInfo(
                                id, connectType, measurement, error01, error02, error03, error05
                            )
                            onDataResponseListener?.onResponseBPMReadDeviceInfo(deviceInfo)
                        } else if (data[4].toUByte().toInt() == READ_DEVICE_TIME) { // response ble read device time
                            // isTimeReady is true only when byte 5 is exactly 1; the year is an offset from
                            // 2000.
                            val deviceTime = DeviceTime(
                                isTimeReady = data[5].toInt().toString() == "1",
                                year = data[6] + 2000,
                                month = data[7].toUByte().toInt(),
                                date = data[8].toUByte().toInt(),
                                hour = data[9].toUByte().toInt(),
                                minute = data[10].toUByte().toInt(),
                                second = data[11].toUByte().toInt()
                            )
                            onDataResponseListener?.onResponseBPMReadDeviceTime(deviceTime)
                        } else if (data[4].toUByte().toInt() == READ_LAST_DATA) { // response ble read last data

                            // Protocol 4 last data: the flags at byte 20 use the same character
                            // positions as history records, 0 cuff mode, 1 afib, 2 ihb and 3-4 the
                            // two-bit device mode. The else branch covers characters other than
                            // "0" and "1" and also yields 3.
                            val arr = byteToBinaryString(data[20])
                            val cuffokr = binaryStringToInt(arr[0].toString())
                            val afibResult = binaryStringToInt(arr[1].toString()) == 1
                            val ihbResult = binaryStringToInt(arr[2].toString()) == 1
                            val deviceMode = when {
                                arr[3].toString() == "0" && arr[4].toString() == "0" -> {
                                    0
                                }
                                arr[3].toString() == "0" && arr[4].toString() == "1" -> {
                                    1
                                }
                                arr[3].toString() == "1" && arr[4].toString() == "0" -> {
                                    2
                                }
                                arr[3].toString() == "1" && arr[4].toString() == "1" -> {
                                    3
                                }
                                else -> {
                                    3
                                }
                            }
                            // The reading fields at 12-19 are unpacked one per byte, in the order
                            // sbp, dbp, pulse, year offset, month, date, hour, minute.
                            val cmData = CurrentAndMData(
                                sbp1 = data[12].toUByte().toInt(),
                                dbp1 = data[13].toUByte().toInt(),
                                pulse1 = data[14].toUByte().toInt(),
                                month = data[16].toUByte().toInt(),
                                hour = data[18].toUByte().toInt(),
                                date = data[17].toUByte().toInt(),
                                minute = data[19].toUByte().toInt(),
                                year = data[15] + 2000,
                                cuffMode = cuffokr,
                                afibResult = afibResult,
                                ihbResult = ihbResult,
                                deviceMode = deviceMode
                            )
                            // Bytes 5-9 go to the listener as mode, currentMode, history count,
                            // user number and mam state.
                            onDataResponseListener?.onResponseBPMReadLastData(
                                mode = data[5].toUByte().toInt(),
                                currentMode = data[6].toUByte().toInt(),
                                historyMeasurementNumber = data[7].toUByte().toInt(),
                                userNumber = data[8].toUByte().toInt(),
                                mamState = data[9].toUByte().toInt(),
                                dRecord = cmData
                            )
                        } else if (data[4].toUByte().toInt() == SERIAL_NUMBER) { // response ble read serial number
                            // Unlike protocol 3, protocol 4 decodes the 20 serial bytes at 6-25 as
                            // UTF-8 text. A nonzero status in byte 5 gives no callback.
                            if (data[5].toUByte().toInt() == 0) {
                                val serialNumber = byteArrayOf(
                                    data[6], data[7], data[8], data[9],
                                    data[10], data[11], data[12], data[13], data[14], data[15],
                                    data[16], data[17], data[18], data[19], data[20], data[21],
                                    data[22], data[23], data[24], data[25]
                                ).toString(Charsets.UTF_8)
                                onDataResponseListener?.onResponseBPMReadSerialNumber(serialNumber)
                            }
                        }
                    }
                    5 -> {
                        if (data.size == 6) {  // handle CLEAR_HISTORY, WRITE_USER_ID, WRITE_DEVICE_TIME, CHECK_TRANSMIT_OK, READ_LAST_DATA, CLEAR_LAST_DATA
                            // Protocol 5 has no NACK comparison. Its dispatch checks
                            // READ_LAST_DATA before CLEAR_LAST_DATA, and a six-byte reply to
                            // SERIAL_NUMBER yields no callback.
                            if (currentCommand == null || currentCommand != CLEAR_HISTORY) {
                                if (currentCommand == null || currentCommand != WRITE_USER_ID) {
                                    if (currentCommand == null || currentCommand != WRITE_DEVICE_TIME) {
                                        if (currentCommand == null || currentCommand != CHECK_TRANSMIT_OK) {
                                            if (currentCommand == null || currentCommand != READ_LAST_DATA) {
                                                if (currentCommand == null || currentCommand != CLEAR_LAST_DATA) {
                                                } else {
                                                    val result = data[4].toUByte().toInt() == 0x81
                                                    onDataResponseListener?.onResponseBPMClearLastData(
                                                        result
                                                    )
                                                }
                                            } else {
                                                onDataResponseListener?.onResponseBPMReadLastData()
                                            }
                                        } else {
                                            val result =
                                                data[4].toUByte().toInt() == 0x81
                                            onDataResponseListener?.onResponseBPMCheckTransmitOk(
                                                result
                                            )
                                        }
                                    } else {
                                        val result =
                                            data[4].toUByte().toInt() == 0x81
                                        onDataResponseListener?.onResponseBPMWriteDeviceTime(result)
                                    }
                                } else {
                                    val result = data[4].toUByte().toInt() == 0x81
                                    onDataResponseListener?.onResponseBPMWriteUserId(result)
                                    userNo = null
                                }
                            } else {
                                val result = data[4].toUByte().toInt() == 0x81
                                onDataResponseListener?.onResponseBPMClearAllHistory(result)
                                userNo = null
                            }
                        } else if (data[4].toUByte().toInt() == READ_HISTORY) { // response ble read history
                            val mData = ArrayList<CurrentAndMData>()
                            // Records are 17 bytes long, starting at index 42 and running up to
                            // the checksum. A 77-byte reply gives records at 42 and 59. Bytes i to
                            // i+15 are read; i+9 and i+16 are not.
                            for (i in 42 until 42 + (data.size - 42 - 1) step 17) {
                                val mMap = mutableMapOf<String, Int>()
                                mMap["sbp1"] =
                                    data[i].toUByte().toInt()
                                mMap["dbp1"] =
                                    data[i + 1].toUByte().toInt()
                                mMap["pulse1"] =
                                    data[i + 2].toUByte().toInt()
                                mMap["year"] =
                                    data[i + 3] + 2000
                                mMap["month"] =
                                    data[i + 4].toUByte().toInt()
                                mMap["date"] =
                                    data[i + 5].toUByte().toInt()
                                mMap["hour"] =
                                    data[i + 6].toUByte().toInt()
                                mMap["minute"] =
                                    data[i + 7].toUByte().toInt()
                                // The flag byte keeps the same character positions as in protocol
                                // 4 for cuff mode and the two-bit mam value.
                                val arr = byteToBinaryString(data[i + 8])
                                var mam = 0
                                when {
                                    arr[3].toString() == "0" && arr[4].toString() == "0" -> {
                                        mam = 0
                                    }
                                    arr[3].toString() == "0" && arr[4].toString() == "1" -> {
                                        mam = 1
                                    }
                                    arr[3].toString() == "1" && arr[4].toString() == "0" -> {
                                        mam = 2
                                    }
                                    arr[3].toString() == "1" && arr[4].toString() == "1" -> {
                                        mam = 3
                                    }
                                }
                                // The locals are named the other way round, but afibResult still
                                // receives character 1 and ihbResult character 2, the same mapping
                                // as protocol 4.
                                var ihb = arr[1].toString() == "1"
                                var afib = arr[2].toString() == "1"
                                val resultAfib = ihb || afib
                                // Fall at i+11 and recovery at i+10 are each single bytes, read
                                // here in reverse byte order.
                                val fall = data[i + 11].toUByte().toInt()
                                val recovery = data[i + 10].toUByte().toInt()
                                // Temperature is a two-byte value in hundredths: a raw 3650 gives
                                // 36.5.
                                val tempFirm = highPlusLowToInt(arrayOf(data[i + 12], data[i + 13])) / 100.0f
                                val pulseAmp = highPlusLowToInt(arrayOf(data[i + 14], data[i + 15]))
                                mData.add(
                                    CurrentAndMData(
                                        sbp1 = mMap["sbp1"]!!,
                                        dbp1 = mMap["dbp1"]!!,
                                        pulse1 = mMap["pulse1"]!!,
                                        month = mMap["month"]!!,
                                        hour = mMap["hour"]!!,
                                        date = mMap["date"]!!,
                                        minute = mMap["minute"]!!,
                                        mamState = mam,
                                        result = resultAfib,
                                        year = mMap["year"]!!,
                                        cuffMode = arr[0].toString().toInt(),
                                        afibResult = ihb,
                                        ihbResult = afib,
                                        isSingle = false,
                                        fall = fall,
                                        recovery = recovery,
                                        temperature = tempFirm,
                                        pulseAmplitude = pulseAmp
                                    )
                                )
                            }
                            // Same record header from bytes 5-9 as the other protocols.
                            val dRecord = DRecordBPM(
                                data[5].toUByte().toInt(),
                                data[6].toUByte().toInt(),
                                data[7].toUByte().toInt(),
                                data[8].toUByte().toInt(),
                                data[9].toUByte().toInt(),
                                cList = mData
                            )
                            onDataResponseListener?.onResponseBPMReadHistory(dRecord)
                            // Resets the user after the history reply so later gated commands read
                            // it again.
                            userNo = null
                        } else if (data[4].toUByte().toInt() == READ_USER_ID_AND_VERSION_DATA) { // response ble read versionData
                            // Same two-slot user layout as protocol 4, chosen by byte 5.
                            val userNo = data[5].toUByte().toInt()
                            val id: String
                            val age: Int
                            when (userNo) {
                                1 -> {
                                    id = byteArrayOf(
                                        data[6], data[7], data[8], data[9],
                                        data[10], data[11], data[12], data[13], data[14], data[15],
                                        data[16], data[17], data[18], data[19], data[20], data[21],
                                        data[22], data[23], data[24], data[25]
                                    ).toString(Charsets.UTF_8)
                                    age = data[26].toUByte().toInt()
                                }
                                2 -> {
                                    id = byteArrayOf(
                                        data[27], data[28], data[29], data[30],
                                        data[31], data[32], data[33], data[34], data[35], data[36],
                                        data[37], data[38], data[39], data[40], data[41], data[42],
                                        data[43], data[44], data[45], data[46]
                                    ).toString(Charsets.UTF_8)
                                    age = data[47].toUByte().toInt()
                                }
                                else -> {
                                    id = "userNo error"
                                    age = 0
                                }
                            }
                            // Under protocol 5 the version text is not upper-cased, and no "Y"
                            // correction is applied.
                            val version = byteArrayOf(
                                data[48], data[49], data[50]
                            ).toString(Charsets.UTF_8)
                            val vYear = data[51] + 2000
                            val vMonth = data[52].toUByte().toInt()
                            val vDate = data[53].toUByte().toInt()
                            val maxUser = data[54].toUByte().toInt()
                            val maxMemory = data[55].toUByte().toInt()
                            // Protocol 5 reads characters 3-7 of the feature byte, mapping them to
                            // ambient temperature, apc afib, mam, afib and ihb.
                            val arr = byteToBinaryString(data[56])
                            val ambientT = arr[3].toString() == "1"
                            val apcGAfib = arr[4].toString() == "1"
                            val mamGeneral = arr[5].toString() == "1"
                            val afib = arr[6].toString() == "1"
                            val ihb = arr[7].toString() == "1"
                            val battery = data[57].toUByte().toInt() / 10.0f
                            // Same firmware formatting as protocol 4: bytes 2 and 7 give
                            // "V0.2.07".
                            val tempFirmVersionLb = data[58].toUByte().toInt()
                            val tempFirmVersionLs = data[59].toUByte().toInt()
                            val firmVersionMajor = if (tempFirmVersionLb == 0) {
                                "10"
                            } else if (tempFirmVersionLb < 10) {
                                "0$tempFirmVersionLb"
                            } else {
                                "$tempFirmVersionLb"
                            }
                            val firmVersionMinor = if (tempFirmVersionLs < 10) {
                                "0$tempFirmVersionLs"
                            } else {
                                "$tempFirmVersionLs"
                            }
                            val premierSetting = when (data[60].toUByte().toInt()) {
                                0 -> {
                                    "Don’t Display"
                                }
                                1 -> {
                                    "Display IHB"
                                }
                                2 -> {
                                    "Display PAD"
                                }
                                else -> {
                                    ""
                                }
                            }
                            // Extra protocol 5 bytes: show-current-mode at 61, pulse amplitude
                            // type at 62, and ambient temperature at 63-64 in hundredths, so a raw
                            // 2515 gives 25.15.
                            val tempShowCurrentMode = data[61].toUByte().toInt()
                            val pulseAmpType = data[62].toUByte().toInt()
                            val ambientTemp = highPlusLowToInt(
                                arrayOf(data[63], data[64])
                            ) / 100.0f
                            val resultFirmVersion = "V${firmVersionMajor[0]}.${firmVersionMajor[1]}.$firmVersionMinor"
                            val user = User(userNo, id, age)
                            val versionData = VersionData(
                                version = version,
                                vYear = vYear,
                                vMonth = vMonth,
                                vDate = vDate,
                                maxUser = maxUser,
                                maxMemory = maxMemory,
                                apcGerneralAfib = apcGAfib,
                                mamGeneral = mamGeneral,
                                afib = afib,
                                ihb = ihb,
                                option_ambientT = ambientT,
                                battery = battery,
                                firmVersion = resultFirmVersion,
                                premierSetting = premierSetting,
                                currentMode = tempShowCurrentMode,
                                pulseAmpType = pulseAmpType,
                                deviceAmbientT = ambientTemp
                            )
                            // Assigned before the resumption so that the gated builders see a user
                            // number.
                            this.userNo = userNo
                            onDataResponseListener?.onResponseBPMReadUserAndVersionData(
                                user,
                                versionData
                            )
                            // Same ordered resumption of the stored command as under the other
                            // protocols.
                            if (nextCommand == null || nextCommand != READ_HISTORY) {
                                if (nextCommand == null || nextCommand != WRITE_USER_ID) {
                                    if (nextCommand == null || nextCommand != CLEAR_HISTORY) {
                                    } else {
                                        // clear All History
                                        onDataResponseListener?.onWriteCommand(
                                            clearAllHistory(),
                                            "clear history"
                                        )
                                        nextCommand = null
                                    }
                                } else {
                                    // write user Id
                                    onDataResponseListener?.onWriteCommand(
                                        writeUserId(userId!!, userAge!!),
                                        "write user id"
                                    )
                                    nextCommand = null
                                }
                            } else {
                                // read history
                                onDataResponseListener?.onWriteCommand(
                                    readAllHistory(),
                                    "read history"
                                )
                                nextCommand = null
                            }
                        } else if (data[4].toUByte().toInt() == READ_DEVICE_INFO) { // response ble read device info
                            // Device info layout is identical to protocol 4, with the same skipped
                            // bytes.
                            val id = byteArrayToIdString(
                                arrayOf(data[6], data[7], data[8], data[9], data[10], data[11])
                            )
                            val connectType = when (data[12].toUByte().toInt()) {
                                'B'.code -> {
                                    "Bluetooth"
                                }
                                'U'.code -> {
                                    "only USB"
                                }
                                else -> {
                                    "x"
                                }
                            }
                            val measurement = highPlusLowToInt(arrayOf(data[14], data[15], data[16]))
                            val error01 = highPlusLowToInt(arrayOf(data[18], data[19]))
                            val error02 = highPlusLowToInt(arrayOf(data[21], data[22]))
                            val error03 = highPlusLowToInt(arrayOf(data[24], data[25]))
                            val error05 = highPlusLowToInt(arrayOf(data[27], data[28]))
                            val deviceInfo = DeviceInfo(
                                id, connectType, measurement, error01, error02, error03, error05
                            )
                            onDataResponseListener?.onResponseBPMReadDeviceInfo(deviceInfo)
                        } else if (data[4].toUByte().toInt() == READ_DEVICE_TIME) { // response ble read device time
                            // Same layout as the protocol 4 time reply: bytes 6 to 11 hold year,
                            // month, date, hour, minute and second, in that order.
                            val deviceTime = DeviceTime(
                                isTimeReady = data[5].toInt().toString() == "1",
                                year = data[6] + 2000,
                                month = data[7].toUByte().toInt(),
                                date = data[8].toUByte().toInt(),
                                hour = data[9].toUByte().toInt(),
                                minute = data[10].toUByte().toInt(),
                                second = data[11].toUByte().toInt()
                            )
                            onDataResponseListener?.onResponseBPMReadDeviceTime(deviceTime)
                        } else if (data[4].toUByte().toInt() == SERIAL_NUMBER) { // response ble read serial number
                            // Serial bytes 6-25 are decoded as UTF-8, as under protocol 4, and
                            // only when the status in byte 5 is zero.
                            if (data[5].toUByte().toInt() == 0) {
                                val serialNumber = byteArrayOf(
                                    data[6], data[7], data[8], data[9],
                                    data[10], data[11], data[12], data[13], data[14], data[15],
                                    data[16], data[17], data[18], data[19], data[20], data[21],
                                    data[22], data[23], data[24], data[25]
                                ).toString(Charsets.UTF_8)
                                onDataResponseListener?.onResponseBPMReadSerialNumber(serialNumber)
                            }
                        } else if (data[4].toUByte().toInt() == READ_LAST_DATA) { // response ble read last data

                            // Same as protocol 4 last data for bytes 5-20, plus recovery at 22,
                            // fall at 23, temperature in hundredths at 24-25 and pulse amplitude
                            // at 26-27. Byte 21 is not read.
                            val arr = byteToBinaryString(data[20])
                            val cuffokr = binaryStringToInt(arr[0].toString())
                            val afibResult = binaryStringToInt(arr[1].toString()) == 1
                            val ihbResult = binaryStringToInt(arr[2].toString()) == 1
                            val deviceMode = when {
                                arr[3].toString() == "0" && arr[4].toString() == "0" -> {
                                    0
                                }
                                arr[3].toString() == "0" && arr[4].toString() == "1" -> {
                                    1
                                }
                                arr[3].toString() == "1" && arr[4].toString() == "0" -> {
                                    2
                                }
                                arr[3].toString() == "1" && arr[4].toString() == "1" -> {
                                    3
                                }
                                else -> {
                                    3
                                }
                            }
                            val cmData = CurrentAndMData(
                                sbp1 = data[12].toUByte().toInt(),
                                dbp1 = data[13].toUByte().toInt(),
                                pulse1 = data[14].toUByte().toInt(),
                                month = data[16].toUByte().toInt(),
                                hour = data[18].toUByte().toInt(),
                                date = data[17].toUByte().toInt(),
                                minute = data[19].toUByte().toInt(),
                                year = data[15] + 2000,
                                cuffMode = cuffokr,
                                afibResult = afibResult,
                                ihbResult = ihbResult,
                                deviceMode = deviceMode,
                                recovery = data[22].toUByte().toInt(),
                                fall = data[23].toUByte().toInt(),
                                temperature = highPlusLowToInt(arrayOf(data[24], data[25])) / 100.0f,
                                pulseAmplitude = highPlusLowToInt(arrayOf(data[26], data[27]))
                            )
                            onDataResponseListener?.onResponseBPMReadLastData(
                                mode = data[5].toUByte().toInt(),
                                currentMode = data[6].toUByte().toInt(),
                                historyMeasurementNumber = data[7].toUByte().toInt(),
                                userNumber = data[8].toUByte().toInt(),
                                mamState = data[9].toUByte().toInt(),
                                dRecord = cmData
                            )
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }
// ---------------------------------------Resolve End-----------------------------------------

    companion object {
        /**
         * Returns null unless CheckSDK.checkSDKId returns 0 for the id. The protocol comes from
         * the first of "3G", "4G", "5G" found in bpmType, so "BPM-4G" gives 4, and a text
         * containing both "3G" and "5G" gives 3. No match gives protocol 0, under which
         * solveDataResult ignores every reply.
         */
        fun getInstance(
            sdkid: String, bpmType: String,
            listener: OnDataResponseListener? = null
        ): BPMProtocol? {
            return if (CheckSDK.checkSDKId(sdkid) == 0) {
                val protocol = if (bpmType.contains("3G")) {
                    3
                } else if (bpmType.contains("4G")) {
                    4
                } else if (bpmType.contains("5G")) {
                    5
                } else {
                    0
                }
                BPMProtocol(protocol = protocol, listener = listener)
            } else {
                null
            }
        }
    }

    /**
     * Callbacks for parsed replies, plus onWriteCommand, which hands back a frame built internally
     * for a resumed deferred command. This class does not send that frame; it only reaches the
     * listener.
     */
    interface OnDataResponseListener {
        fun onResponseBPMReadHistory(dRecord: DRecordBPM?)
        fun onResponseBPMReadUserAndVersionData(user: User, versionData: VersionData)
        fun onResponseBPMReadDeviceTime(deviceTime: DeviceTime)
        /**
         * Every parameter defaults to null. The no-argument form signals a six-byte reply to the
         * last-data request, and protocol 3 leaves mode and currentMode null.
         */
        fun onResponseBPMReadLastData(
            mode: Int? = null,
            currentMode: Int? = null,
            historyMeasurementNumber: Int? = null,
            userNumber: Int? = null,
            mamState: Int? = null,
            dRecord: CurrentAndMData? = null
        )

        fun onResponseBPMReadDeviceInfo(deviceInfo: DeviceInfo)
        fun onResponseBPMClearAllHistory(isSuccess: Boolean)
        fun onResponseBPMClearLastData(isSuccess: Boolean)
        fun onResponseBPMWriteDeviceTime(isSuccess: Boolean)
        fun onResponseBPMWriteUserId(isSuccess: Boolean)
        fun onResponseBPMCheckTransmitOk(isSuccess: Boolean)
        fun onResponseBPMReadSerialNumber(serialNumber: String)
        /**
         * byteArray is nullable because the gated builders return ByteArray?. The label is "read
         * history", "write user id" or "clear history".
         */
        fun onWriteCommand(byteArray: ByteArray?, nextCommand: String = "")
        /**
         * Only protocol 4 calls this, when a six-byte reply equals its fixed NACK frame.
         */
        fun onResponseBPMNack()
    }
}
