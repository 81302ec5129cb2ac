/*
 * Builds command frames for a WBP blood pressure device and decodes the device's replies into data
 * objects, which it passes to an OnDataResponseListener. Every outgoing frame is 0x4D, 0xFF, a
 * length byte that counts from the command byte through the checksum, the command code, any
 * payload, and a checksum equal to the low byte of the sum of all the bytes before it. Each
 * builder stores its command in currentCommand. solveDataResult ignores all input until that field
 * is set, then dispatches on the command nibble carried in the reply. History reads go out as a
 * user ID and version read first. That reply stores offsetYear, which history year decoding needs,
 * and then asks the listener to write the actual history command. The companion factory creates an
 * instance only for one SDK id category.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import android.annotation.SuppressLint

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.BPAvg
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordDiagnostic
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordNocturnal
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsual
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsualEach
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MDataNocturnal
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MDataUsualEach
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MeasurementSetting
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.NocturnalInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.UserIDAndVersionData

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Three mutable fields hold the state: the listener, currentCommand and offsetYear. Each reply is
 * decoded against whatever values they hold when solveDataResult runs, so the builders and the
 * replies for one device must go through the same instance.
 */
class WBPProtocol(
    listener: OnDataResponseListener? = null
) {

    /**
     * solveDataResult calls these callbacks synchronously, one for each decoded reply. With no
     * listener set, every result is dropped without notice.
     */
    interface OnDataResponseListener {

        /**
         * Receives replies with command nibble 0 whose byte 4 is not the 241 sub-command. Mode and
         * count come from bytes 4 and 6, and records are 7 bytes each from byte 32.
         */
        fun onResponseWBPReadUsualModeHistory(dRecordUsual: DRecordUsual)

        /**
         * Called once per package. totalPackageNumber and packageNumber are bytes 5 and 6 of that
         * package. Only package 1 carries a non-null mode and measurement count, so a caller that
         * needs them must keep them from the first call.
         */
        fun onResponseWBPReadUsualModeHistoryEachMeasurement(
            totalPackageNumber: Int,
            packageNumber: Int,
            dRecordUsualEach: DRecordUsualEach
        )

        /**
         * Receives a record with up to 56 non-zero readings, three averages and the raw setting
         * bytes that follow them.
         */
        fun onResponseWBPReadDiagnosticModeHistory(dRecordDiagnostic: DRecordDiagnostic)

        /**
         * This callback and the next three get true only when byte 4 of the reply equals 0x81. Any
         * other value there gives false.
         */
        fun onResponseWBPClearSelectedModeHistory(success: Boolean)

        fun onResponseWBPClearCurrentModeHistory(success: Boolean)

        fun onResponseWBPWriteDeviceTime(success: Boolean)

        fun onResponseWBPWriteNewUserId(success: Boolean)

        /**
         * The NocturnalInfo is built from reply bytes 5 to 9 exactly as received, with no year
         * adjustment.
         */
        fun onResponseWBPReadNocturnalModeSetting(nocturnalInfo: NocturnalInfo)

        /**
         * Success is read from byte 5, because byte 4 of this reply holds the change sub-command.
         */
        fun onResponseWBPChangeNocturnalModeSetting(success: Boolean)

        /**
         * The interval value inside may be null when the device reports a code other than 0 to 7.
         */
        fun onResponseWBPReadMeasurementSetting(measurementSetting: MeasurementSetting)

        /**
         * Like the nocturnal change, success is byte 5 equal to 0x81.
         */
        fun onResponseWBPWriteMeasurementSetting(success: Boolean)

        fun onResponseWBPReadDeviceIDAndInfo(deviceInfo: DeviceInfo)

        /**
         * Every DeviceTime field is the raw reply byte. The year is not offset by 2000 here.
         */
        fun onResponseWBPReadDeviceTime(deviceTime: DeviceTime)

        /**
         * Delivered before the chained history command is requested, so offsetYear is already
         * updated by the time this runs.
         */
        fun onResponseWBPReadUserIDAndVersionData(userIDAndVersionData: UserIDAndVersionData)

        /**
         * Years in the records include offsetYear, taken from the last user ID reply.
         */
        fun onResponseWBPReadNocturnalModeHistory(dRecordNocturnal: DRecordNocturnal)

        fun onResponseWBPReadSerialNumber(serial_number: String)

        /**
         * Gets "cmd N: memory bank is blank!" for a well-formed reply whose byte 4 is 0x91, or
         * "nack" for a frame that fails the length or checksum test and has 0x91 in byte 3.
         */
        fun onResponseWBPNACK(msg: String)

        /**
         * The protocol does not send anything itself. When a user ID reply arrives, this hands the
         * host the next history frame to write, together with a text label naming it.
         */
        fun onWriteWBPCommand(byteArray: ByteArray, nextCommand: String)

    }

    /**
     * May stay null. All callbacks use safe calls, so decoding still runs and offsetYear is still
     * updated without a listener.
     */
    private var onDataResponseListener: OnDataResponseListener? = listener

    /**
     * Replaces the listener for every reply processed afterwards. Results already delivered are
     * not repeated.
     */
    fun setDataResponseListener(listener: OnDataResponseListener){
        onDataResponseListener = listener
    }

    private val TAG = "WBPProtocol"

    /**
     * Command codes are written into byte 3 of a request. Replies carry the command in the low
     * four bits of byte 3, so dispatch can only match codes from 0 to 15.
     */
    private val READ_USUAL_MODE_HISTORY = 0
    /**
     * Not a byte-3 code. It goes in byte 4 as a sub-command of command 0, and solveDataResult
     * matches it against byte 4 of a command-0 reply.
     */
    private val READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT = 241 //0xF1
    private val READ_DIAGNOSTIC_MODE_HISTORY = 1
    private val CLEAR_SELECTED_MODE_HISTORY = 2
    private val CLEAR_CURRENT_MODE_HISTORY = 3
    private val DISCONNECT_BLUETOOTH = 4
    private val WRITE_DEVICE_TIME = 5
    private val WRITE_NEW_USER_ID = 6
    private val NOCTURAL_MODE_SETTING = 7
    /**
     * Sub-command values go in byte 4 of command 7 frames. The read and change replies are told
     * apart by the same byte.
     */
    private val NOCTURAL_MODE_SETTING_READ = 1
    private val NOCTURAL_MODE_SETTING_CHANGE = 2
    private val MEASUREMENT_SETTING = 8
    /**
     * Sub-commands for command 8 in byte 4. The read reply lays out its fields in the same
     * positions as the write frame.
     */
    private val MEASUREMENT_SETTING_READ = 0
    private val MEASUREMENT_SETTING_WRITE = 1
    private val ERASE_ALL_DEVICE_MEASURE_AND_ERROR_TIMES = 10
    private val READ_DEVICE_ID_AND_INFO = 11
    private val READ_DEVICE_TIME = 12
    private val READ_USER_ID_AND_VERSION_DATA = 13
    private val READ_NOCTURNAL_MODE_HISTORY = 14
    private val SERIAL_NUMBER = 15
    /**
     * Sub-commands for command 15 in byte 4. Only the read reply is decoded.
     */
    private val SERIAL_NUMBER_READ = 0
    private val SERIAL_NUMBER_WRITE = 1

    /**
     * Every builder sets this. While it is null, solveDataResult drops all incoming data. It also
     * picks which history frame follows a user ID reply, and it is never reset after a reply.
     */
    private var currentCommand: Int? = null
    /**
     * Added to every history year decoded from the packed date bits. It is 0 until a user ID reply
     * sets it from byte 59 and keeps that value for later replies.
     */
    private var offsetYear = 0

    /**
     * Sends the user ID and version read, not a history read. The checksum 91 is the low byte of
     * 0x4D + 0xFF + 2 + 13 = 347. The reply to it triggers the real command-0 history request.
     */
    fun readUsualModeHistory(): ByteArray {
        currentCommand = READ_USUAL_MODE_HISTORY
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_USER_ID_AND_VERSION_DATA.toLong(), 91))
    }

    /**
     * Sends the same user ID frame as readUsualModeHistory. Only the value stored in
     * currentCommand differs, and that value makes the user ID reply request command 0 with
     * sub-command 241.
     */
    fun readUsualModeHistoryEachMeasurement(): ByteArray {
        currentCommand = READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_USER_ID_AND_VERSION_DATA.toLong(), 91))
    }

    /**
     * Sends the same user ID frame. The stored command makes the user ID reply request command 1.
     */
    fun readDiagnosticModeHistory(): ByteArray {
        currentCommand = READ_DIAGNOSTIC_MODE_HISTORY
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_USER_ID_AND_VERSION_DATA.toLong(), 91))
    }

    /**
     * Packs the three flags into one byte. Nocturnal is the bit worth 4, diagnostic is worth 2 and
     * usual is worth 1. With no flags set the mode byte is 0.
     */
    fun clearSelectedModeHistory(
        usual: Boolean = false,
        diagnostic: Boolean = false,
        nocturnal: Boolean = false
    ): ByteArray {
        currentCommand = CLEAR_SELECTED_MODE_HISTORY
        var selectMode = ""
        selectMode += if (nocturnal) {
            "1"
        } else {
            "0"
        }
        selectMode += if (diagnostic) {
            "1"
        } else {
            "0"
        }
        selectMode += if (usual) {
            "1"
        } else {
            "0"
        }
        // The string is read as base 2 with its first character highest. For example, usual and
        // diagnostic give "011", which is 3, and the checksum sum becomes 77 + 255 + 3 + 2 + 3 =
        // 340.
        val selectModeInt = selectMode.toInt(2).toLong()
        // checksum: sum of all preceding bytes
        val cs = 0x4D + 0xFF + 3 + CLEAR_SELECTED_MODE_HISTORY + selectModeInt
        // The frame has six bytes. The length 3 counts the command, the mode byte and the
        // checksum.
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 3, CLEAR_SELECTED_MODE_HISTORY.toLong(), selectModeInt, cs))
    }

    /**
     * The checksum 81 is the low byte of 77 + 255 + 2 + 3 = 337.
     */
    fun clearCurrentModeHistory(): ByteArray {
        currentCommand = CLEAR_CURRENT_MODE_HISTORY
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, CLEAR_CURRENT_MODE_HISTORY.toLong(), 81))
    }

    /**
     * The checksum 82 is the low byte of 77 + 255 + 2 + 4 = 338. solveDataResult has no branch for
     * command nibble 4, so a reply to this produces no callback.
     */
    fun disconnectBluetooth(): ByteArray {
        currentCommand = DISCONNECT_BLUETOOTH
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, DISCONNECT_BLUETOOTH.toLong(), 82))
    }

    /**
     * Sends the phone's current local time as six bytes: year minus 2000, month, day, hour, minute
     * and second. The length 8 counts the command, those six bytes and the checksum.
     */
    @SuppressLint("SimpleDateFormat")
    fun writeDeviceTime(): ByteArray {
        currentCommand = WRITE_DEVICE_TIME
        // SimpleDateFormat with only a pattern uses the default locale and time zone, so the
        // device receives the phone's local wall-clock time.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val nowDate = dateFormat.format(Date())
        val time = nowDate.split(" ")
        // Only the last two decimal digits of a 20xx year are kept. The mask keeps the value
        // inside one byte.
        val year = (time[0].split("-")[0].toLong() - 2000) and 0xFF
        val month = time[0].split("-")[1].toLong() and 0xFF
        val day = time[0].split("-")[2].toLong() and 0xFF
        val hour = time[1].split(":")[0].toLong() and 0xFF
        val minute = time[1].split(":")[1].toLong() and 0xFF
        val second = time[1].split(":")[2].toLong() and 0xFF
        return Method.byteArrayOfInts(
            longArrayOf(
                0x4d,
                0xff,
                8,
                WRITE_DEVICE_TIME.toLong(),
                year,
                month,
                day,
                hour,
                minute,
                second,
                0x4D + 0xFF + 8 + WRITE_DEVICE_TIME + year + month + day + hour + minute + second
            )
        )
    }

    /**
     * Sends an 11-character user ID. Each character becomes one byte, and ten zero bytes of
     * padding follow.
     */
    fun writeNewUserID(id: String = "b1001"): ByteArray {
        currentCommand = WRITE_NEW_USER_ID
        var _id = id
        // Appends '0' until the ID has 11 characters, so the default "b1001" becomes
        // "b1001000000". When the ID is 11 characters or longer the range is empty and only the
        // first 11 characters are read below. An ID shorter than 11 therefore never makes the
        // indexing below fail.
        for (i in 0 until 11 - id.length) {
            _id += "0"
        }
        val one = Method.charToLong(_id[0])
        val two = Method.charToLong(_id[1])
        val three = Method.charToLong(_id[2])
        val four = Method.charToLong(_id[3])
        val five = Method.charToLong(_id[4])
        val six = Method.charToLong(_id[5])
        val seven = Method.charToLong(_id[6])
        val eight = Method.charToLong(_id[7])
        val nine = Method.charToLong(_id[8])
        val ten = Method.charToLong(_id[9])
        val eleven = Method.charToLong(_id[10])
        // The low byte of the sum of every non-zero byte before it. The zero payload bytes do not
        // change the sum.
        val cs = (
            0x4D + 0xFF + 24 + WRITE_NEW_USER_ID + one + two + three +
                    four + five + six +
                    seven + eight + nine +
                    ten + eleven
        ) and 0xFF
        // The frame is 27 bytes: header, length 24, command, a zero, 11 ID bytes, 10 zeros and the
        // checksum. The 24 counts every byte after the length byte.
        return Method.byteArrayOfInts(
            longArrayOf(
                0x4d, 0xff, 24, WRITE_NEW_USER_ID.toLong(), 0,
                one, two, three, four, five,
                six, seven, eight, nine, ten, eleven,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                cs
            )
        )
    }

    /**
     * The checksum 87 is the low byte of 77 + 255 + 3 + 7 + 1 = 343.
     */
    fun readNocturnalModeSetting(): ByteArray {
        currentCommand = NOCTURAL_MODE_SETTING
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 3, NOCTURAL_MODE_SETTING.toLong(), NOCTURAL_MODE_SETTING_READ.toLong(), 87))
    }

    /**
     * Writes the on/off value and the start year, month, day and hour. The length 8 covers the
     * command, the sub-command, those five bytes and the checksum.
     */
    fun changeNocturnalModeSetting(nocturnalInfo: NocturnalInfo): ByteArray {
        currentCommand = NOCTURAL_MODE_SETTING
        val openNocturnal = nocturnalInfo.openNocturnal.toLong()
        // startYear is expected as a full year, and only its offset from 2000 is sent. The read
        // reply passes the same byte back unconverted.
        val year = nocturnalInfo.startYear.toLong() - 2000
        val month = nocturnalInfo.startMonth.toLong()
        val day = nocturnalInfo.startDay.toLong()
        val hour = nocturnalInfo.startHour.toLong()
        val cs255 = (0x4D + 0xFF + 8 + NOCTURAL_MODE_SETTING + NOCTURAL_MODE_SETTING_CHANGE + openNocturnal + year + month + day + hour) and 0xFF
        return Method.byteArrayOfInts(
            longArrayOf(
                0x4d, 0xff, 8, NOCTURAL_MODE_SETTING.toLong(), NOCTURAL_MODE_SETTING_CHANGE.toLong(), openNocturnal,
                year, month, day, hour, cs255
            )
        )
    }

    /**
     * This gives the same checksum, 87, as the nocturnal read, because 8 + 0 and 7 + 1 add the
     * same amount to 77 + 255 + 3.
     */
    fun readMeasurementSetting(): ByteArray {
        currentCommand = MEASUREMENT_SETTING
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 3, MEASUREMENT_SETTING.toLong(), MEASUREMENT_SETTING_READ.toLong(), 87))
    }

    /**
     * Returns null, and builds no frame, when the interval is not one of the eight supported
     * values. currentCommand is still switched to 8 in that case.
     */
    fun writeMeasurementSetting(measurementSetting: MeasurementSetting): ByteArray? {
        currentCommand = MEASUREMENT_SETTING

        // Maps seconds to the device code 0 to 7, for example 60 to 3 and 300 to 7. A value such
        // as 45 or 90 gives null. The read reply applies the reverse table.
        val intervalSecondsToMinutes =
            when (measurementSetting.interval_time_seconds) {
                0 -> {
                    0L
                }

                15 -> {
                    1L
                }

                30 -> {
                    2L
                }

                60 -> {
                    3L
                }

                120 -> {
                    4L
                }

                180 -> {
                    5L
                }

                240 -> {
                    6L
                }

                300 -> {
                    7L
                }

                else -> {
                    null
                }
            }

        val measurementTimes = measurementSetting.measurement_times.toLong()
        val restTime = measurementSetting.rest_time.toLong()
        val excludeAverage = measurementSetting.exclude_average.toLong()
        val sw_afib = measurementSetting.sw_afib.toLong()

        // The frame is 19 bytes with length 16. Measurement times, rest time, interval code and
        // exclude-average go in bytes 5 to 8, byte 9 is zero, sw_afib is byte 10, and bytes 11 to
        // 17 are zero.
        return if (intervalSecondsToMinutes != null) {
            val cs255 = (
                0x4D + 0xFF + 16 + MEASUREMENT_SETTING + MEASUREMENT_SETTING_WRITE + measurementTimes +
                        restTime + intervalSecondsToMinutes +
                        excludeAverage +
                        sw_afib
            ) and 0xFF
            Method.byteArrayOfInts(
                longArrayOf(
                    0x4d,
                    0xff,
                    16,
                    MEASUREMENT_SETTING.toLong(),
                    MEASUREMENT_SETTING_WRITE.toLong(),
                    measurementTimes,
                    restTime,
                    intervalSecondsToMinutes,
                    excludeAverage,
                    0,
                    sw_afib,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    cs255
                )
            )
        } else {
            null
        }
    }

    /**
     * The checksum 89 is the low byte of 77 + 255 + 2 + 11 = 345.
     */
    fun readDeviceIDAndInfo(): ByteArray {
        currentCommand = READ_DEVICE_ID_AND_INFO
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_DEVICE_ID_AND_INFO.toLong(), 89))
    }

    /**
     * The checksum 90 is the low byte of 77 + 255 + 2 + 12 = 346.
     */
    fun readDeviceTime(): ByteArray {
        currentCommand = READ_DEVICE_TIME
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_DEVICE_TIME.toLong(), 90))
    }

    /**
     * A direct call to this leaves currentCommand at 13. The user ID reply then matches none of
     * the history commands and requests no follow-up frame.
     */
    fun readUserIDAndVersionData(): ByteArray {
        currentCommand = READ_USER_ID_AND_VERSION_DATA
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 2, READ_USER_ID_AND_VERSION_DATA.toLong(), 91))
    }

    /**
     * Sends the user ID frame first as well. The user ID reply then requests command 14, whose
     * checksum is 92, the low byte of 77 + 255 + 2 + 14 = 348.
     */
    fun readNocturnalModeHistory(): ByteArray {
        currentCommand = READ_NOCTURNAL_MODE_HISTORY
        return Method.byteArrayOfInts(longArrayOf(0x4D, 0xFF, 2, READ_USER_ID_AND_VERSION_DATA.toLong(), 91))
    }

    /**
     * The checksum 94 is the low byte of 77 + 255 + 3 + 15 + 0 = 350.
     */
    fun readSerialNumber(): ByteArray {
        currentCommand = SERIAL_NUMBER
        return Method.byteArrayOfInts(longArrayOf(0x4d, 0xff, 3, SERIAL_NUMBER.toLong(), SERIAL_NUMBER_READ.toLong(), 94))
    }

    /**
     * Converts the text with Method.stringToByteList and decodes the result the same way as a byte
     * list.
     */
    fun solveDataResult(data: String) {
        solveDataResult(Method.stringToByteList(data))
    }

    /**
     * Decodes one complete reply frame and fires at most one result callback. A user ID reply may
     * also fire onWriteWBPCommand. Bytes 3 and 4 are read before any length test, so the list must
     * hold at least five bytes.
     */
    fun solveDataResult(data: List<Byte>) {
        // Nothing happens until some builder has set currentCommand. Inside apply, the bare name
        // currentCommand still refers to the property, while `this` is its Int value.
        currentCommand?.apply {
            // Byte 3 is split into its first four bit characters, the high part of the length, and
            // its last four, the command code. For example, 0x1D gives length high 1 and command
            // 13.
            val byte_3th = Method.byteToBinaryString(data[3])
            val length_high = byte_3th.substring(0, 4).toInt(2)
            val cmd = byte_3th.substring(4).toInt(2)
            // Byte 4 holds the sub-command for commands 0, 7, 8 and 15, and the acknowledgment
            // code for the plain write commands.
            val cmd01 = data[4].toInt() and 0xFF
            // A frame is accepted only when its size equals three header bytes plus the 12-bit
            // length built from the nibble and byte 2, and Method.checkCS also passes. For
            // example, length 2 means a five-byte frame.
            if (data.size == 3 + Method.highPlusLowToInt(arrayOf(length_high.toByte(), data[2])) && Method.checkCS(data)) {
                // A valid frame with 0x91 in byte 4 is reported as a blank memory bank for that
                // command, and no data is decoded from it.
                if ((data[4].toInt() and 0xFF) == 0x91) {
                    onDataResponseListener?.onResponseWBPNACK("cmd $cmd: memory bank is blank!")
                } else {
                    // Dispatch uses the command in the reply, not currentCommand. A reply to an
                    // earlier request is therefore still decoded under its own layout.
                    when (cmd) {
                        READ_USUAL_MODE_HISTORY -> {

                            // Sub-command 241 in byte 4 selects the packaged per-measurement
                            // layout. Any other byte 4 under command 0 uses the plain history
                            // layout.
                            if (cmd01 == READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT) {
                                val total_package_number = data[5].toInt() and 0xFF
                                val package_number = data[6].toInt() and 0xFF
                                var mode: Int? = null
                                var history_measurement_number: Int? = null
                                val mDatumList = mutableListOf<MDataUsualEach>()
                                // Only the first package carries the mode in byte 7 and the count
                                // in byte 9, and its records begin at byte 35. Later packages
                                // start their records at byte 7.
                                if (package_number == 1) {
                                    // 第一封包
                                    mode = data[7].toInt() and 0xFF
                                    history_measurement_number = data[9].toInt() and 0xFF
                                    // Each record is 17 bytes. The loop stops before the last
                                    // byte, which is the checksum. A first package with no records
                                    // has a size of 36.
                                    for (i in 35 until data.size - 1 step 17) {
                                        val systole_Day_Avg = data[i].toInt() and 0xFF
                                        val diastole_Day_Avg = data[i + 1].toInt() and 0xFF
                                        val heart_Rate_Day_Avg = data[i + 2].toInt() and 0xFF
                                        val byte_3rd = Method.byteToBinaryString(data[i + 3])
                                        val byte_4th = Method.byteToBinaryString(data[i + 4])
                                        val byte_5th = Method.byteToBinaryString(data[i + 5])
                                        val byte_6th = Method.byteToBinaryString(data[i + 6])
                                        // The year takes five bits: the first bit character of
                                        // byte 6 in front of the first four of byte 3. For
                                        // example, "1" and "0011" give 19, so the year is 2019
                                        // plus offsetYear.
                                        val year =
                                            2000 + (byte_6th[0] + byte_3rd.substring(0, 4)).toInt(2) + offsetYear

                                        val month = byte_3rd.substring(4).toInt(2)
                                        val day = byte_4th.substring(0, 5).toInt(2)
                                        // The hour joins the last three bit characters of byte 4
                                        // with the first two of byte 5, and the minute is the
                                        // remaining six of byte 5. For example, "101" and "10"
                                        // give 22.
                                        val hour = (byte_4th.substring(5) + byte_5th.substring(0, 2)).toInt(2)
                                        val minute = byte_5th.substring(2).toInt(2)
                                        // Flag positions are the bit characters of byte 6.
                                        // Character 0 belongs to the year and character 4 is not
                                        // read.
                                        val arr = byte_6th[1].toString() == "1"   // ARR
                                        val usu = byte_6th[2].toString() == "1"   // USU
                                        val dia = byte_6th[3].toString() == "1"   // DIA
                                        val am = byte_6th[5].toString() == "1"    // AM
                                        val pm = byte_6th[6].toString() == "1"    // PM
                                        val afib = byte_6th[7].toString() == "1"  // AFIB

                                        val morning_systole_Avg = data[i + 7].toInt() and 0xFF
                                        val morning_diastole_Avg = data[i + 8].toInt() and 0xFF
                                        val morning_heart_Rate_Avg = data[i + 9].toInt() and 0xFF
                                        val evening_systole_Avg = data[i + 10].toInt() and 0xFF
                                        val evening_diastole_Avg = data[i + 11].toInt() and 0xFF
                                        val evening_heart_Rate_Avg = data[i + 12].toInt() and 0xFF
                                        val nocturnal_systole_Avg = data[i + 13].toInt() and 0xFF
                                        val nocturnal_diastole_Avg = data[i + 14].toInt() and 0xFF
                                        val nocturnal_heart_Rate_Avg = data[i + 15].toInt() and 0xFF

                                        // Byte 16 of the record holds a three-bit count in
                                        // characters 2 to 4, giving a value from 0 to 7, followed
                                        // by three separate flags in characters 5 to 7.
                                        val byte_16th = Method.byteToBinaryString(data[i + 16])
                                        val times = byte_16th.substring(2, 5).toInt(2)
                                        val afib_3 = byte_16th[5].toString() == "1"
                                        val afib_2 = byte_16th[6].toString() == "1"
                                        val afib_1 = byte_16th[7].toString() == "1"

                                        mDatumList.add(
                                            MDataUsualEach(
                                                systole_Day_Avg, diastole_Day_Avg, heart_Rate_Day_Avg,
                                                year, month, day, hour, minute, arr, usu, dia, am, pm, afib,
                                                morning_systole_Avg, morning_diastole_Avg, hr1 = morning_heart_Rate_Avg,
                                                evening_systole_Avg, evening_diastole_Avg, hr2 = evening_heart_Rate_Avg,
                                                nocturnal_systole_Avg, nocturnal_diastole_Avg, hr3 = nocturnal_heart_Rate_Avg,
                                                times, afib_3, afib_2, afib_1
                                            )
                                        )
                                    }
                                } else {
                                    // 第一封包之後的封包
                                    for (i in 7 until data.size - 1 step 17) {
                                        // This branch uses the same 17-byte layout and date
                                        // decoding as the first package, starting at byte 7. mode
                                        // and history_measurement_number stay null.
                                        val systole_Day_Avg = data[i].toInt() and 0xFF
                                        val diastole_Day_Avg = data[i + 1].toInt() and 0xFF
                                        val heart_Rate_Day_Avg = data[i + 2].toInt() and 0xFF
                                        val byte_3rd = Method.byteToBinaryString(data[i + 3])
                                        val byte_4th = Method.byteToBinaryString(data[i + 4])
                                        val byte_5th = Method.byteToBinaryString(data[i + 5])
                                        val byte_6th = Method.byteToBinaryString(data[i + 6])
                                        val year =
                                            2000 + (byte_6th[0] + byte_3rd.substring(0, 4)).toInt(2) + offsetYear

                                        val month = byte_3rd.substring(4).toInt(2)
                                        val day = byte_4th.substring(0, 5).toInt(2)
                                        val hour = (byte_4th.substring(5) + byte_5th.substring(0, 2)).toInt(2)
                                        val minute = byte_5th.substring(2).toInt(2)
                                        val arr = byte_6th[1].toString() == "1"   // ARR
                                        val usu = byte_6th[2].toString() == "1"   // USU
                                        val dia = byte_6th[3].toString() == "1"   // DIA
                                        val am = byte_6th[5].toString() == "1"    // AM
                                        val pm = byte_6th[6].toString() == "1"    // PM
                                        val afib = byte_6th[7].toString() == "1"  // AFIB

                                        val morning_systole_Avg = data[i + 7].toInt() and 0xFF
                                        val morning_diastole_Avg = data[i + 8].toInt() and 0xFF
                                        val morning_heart_Rate_Avg = data[i + 9].toInt() and 0xFF
                                        val evening_systole_Avg = data[i + 10].toInt() and 0xFF
                                        val evening_diastole_Avg = data[i + 11].toInt() and 0xFF
                                        val evening_heart_Rate_Avg = data[i + 12].toInt() and 0xFF
                                        val nocturnal_systole_Avg = data[i + 13].toInt() and 0xFF
                                        val nocturnal_diastole_Avg = data[i + 14].toInt() and 0xFF
                                        val nocturnal_heart_Rate_Avg = data[i + 15].toInt() and 0xFF

                                        val byte_16th = Method.byteToBinaryString(data[i + 16])
                                        val times = byte_16th.substring(2, 5).toInt(2)
                                        val afib_3 = byte_16th[5].toString() == "1"
                                        val afib_2 = byte_16th[6].toString() == "1"
                                        val afib_1 = byte_16th[7].toString() == "1"

                                        mDatumList.add(
                                            MDataUsualEach(
                                                systole_Day_Avg, diastole_Day_Avg, heart_Rate_Day_Avg,
                                                year, month, day, hour, minute, arr, usu, dia, am, pm, afib,
                                                morning_systole_Avg, morning_diastole_Avg, hr1 = morning_heart_Rate_Avg,
                                                evening_systole_Avg, evening_diastole_Avg, hr2 = evening_heart_Rate_Avg,
                                                nocturnal_systole_Avg, nocturnal_diastole_Avg, hr3 = nocturnal_heart_Rate_Avg,
                                                times, afib_3, afib_2, afib_1
                                            )
                                        )
                                    }
                                }

                                // For packages after the first, the record carries null mode and
                                // count alongside that package's measurements.
                                val mRecord = DRecordUsualEach(
                                    mode,
                                    history_measurement_number,
                                    mDatumList
                                )

                                onDataResponseListener
                                    ?.onResponseWBPReadUsualModeHistoryEachMeasurement(
                                        total_package_number,
                                        package_number,
                                        mRecord
                                    )

                            } else {
                                // The plain layout puts the mode in byte 4 and the stored count in
                                // byte 6, with 7-byte records from byte 32 until the checksum.
                                val mode = data[4].toInt() and 0xFF
                                val history_measurement_number = data[6].toInt() and 0xFF
                                val mDatumList = mutableListOf<MData>()
                                // Every record is kept, including all-zero slots, unlike the
                                // diagnostic branch, which skips readings with a zero value.
                                for (i in 32 until data.size - 1 step 7) {
                                    val systole = data[i].toInt() and 0xFF
                                    val diastole = data[i + 1].toInt() and 0xFF
                                    val heart_Rate = data[i + 2].toInt() and 0xFF
                                    val byte_3rd = Method.byteToBinaryString(data[i + 3])
                                    val byte_4th = Method.byteToBinaryString(data[i + 4])
                                    val byte_5th = Method.byteToBinaryString(data[i + 5])
                                    val byte_6th = Method.byteToBinaryString(data[i + 6])
                                    val year =
                                        2000 + (byte_6th[0] + byte_3rd.substring(0, 4)).toInt(2) + offsetYear
                                    val month = byte_3rd.substring(4).toInt(2)
                                    val day = byte_4th.substring(0, 5).toInt(2)
                                    val hour = (byte_4th.substring(5) + byte_5th.substring(0, 2)).toInt(2)
                                    val minute = byte_5th.substring(2).toInt(2)
                                    val arr = byte_6th[1].toString() == "1"   // ARR
                                    val usu = byte_6th[2].toString() == "1"   // USU
                                    val dia = byte_6th[3].toString() == "1"   // DIA
                                    val am = byte_6th[5].toString() == "1"    // AM
                                    val pm = byte_6th[6].toString() == "1"    // PM
                                    val afib = byte_6th[7].toString() == "1"  // AFIB
                                    mDatumList.add(
                                        MData(
                                            systole, diastole, heart_Rate,
                                            year, month, day, hour, minute,
                                            arr, usu, dia, am, pm, afib
                                        )
                                    )
                                }

                                val mRecord = DRecordUsual(
                                    mode,
                                    history_measurement_number,
                                    mDatumList
                                )
                                onDataResponseListener
                                    ?.onResponseWBPReadUsualModeHistory(mRecord)

                            }

                        }
                        // The diagnostic layout is fixed. The frame must reach at least byte 444,
                        // or the indexing below fails.
                        READ_DIAGNOSTIC_MODE_HISTORY -> {
                            val mode = data[4].toInt() and 0xFF
                            val history_measurement_number = data[6].toInt() and 0xFF
                            val mDatumList = mutableListOf<MData>()
                            // Seven days of eight 7-byte slots are read, 56 in all. Starting at
                            // 25, the last slot ends before 25 + 56 × 7 = 417, where the averages
                            // begin.
                            var next = 25  // 第一個測量資料是從data[25]開始
                            // The loop variable day is shadowed inside by the decoded day of
                            // month. The outer one only counts passes.
                            for (day in 1..7) {
                                for (time in 1..8) {
                                    val systole = data[next].toInt() and 0xFF
                                    val diastole = data[next + 1].toInt() and 0xFF
                                    val heart_Rate = data[next + 2].toInt() and 0xFF
                                    val byte_3rd = Method.byteToBinaryString(data[next + 3])
                                    val byte_4th = Method.byteToBinaryString(data[next + 4])
                                    val byte_5th = Method.byteToBinaryString(data[next + 5])
                                    val byte_6th = Method.byteToBinaryString(data[next + 6])
                                    val year =
                                        2000 + (byte_6th[0] + byte_3rd.substring(0, 4)).toInt(2) + offsetYear
                                    val month = byte_3rd.substring(4).toInt(2)
                                    val day = byte_4th.substring(0, 5).toInt(2)
                                    val hour = (byte_4th.substring(5) + byte_5th.substring(0, 2)).toInt(2)
                                    val minute = byte_5th.substring(2).toInt(2)
                                    val arr = byte_6th[1].toString() == "1"   // ARR
                                    val usu = byte_6th[2].toString() == "1"   // USU
                                    val dia = byte_6th[3].toString() == "1"   // DIA
                                    val am = byte_6th[5].toString() == "1"    // AM
                                    val pm = byte_6th[6].toString() == "1"    // PM
                                    val afib = byte_6th[7].toString() == "1"  // AFIB
                                    if (systole != 0 && diastole != 0 && heart_Rate != 0) { //避免存入補0的資料
                                        mDatumList.add(
                                            MData(
                                                systole, diastole, heart_Rate,
                                                year, month, day, hour, minute,
                                                arr, usu, dia, am, pm, afib
                                            )
                                        )
                                    }
                                    next += 7   //往下一個測量資料的首項前進
                                }
                            }
                            // The three average blocks start 7 bytes apart, at 417, 424 and 431.
                            // Only the first three bytes of each, systolic, diastolic and pulse,
                            // are read.
                            val dailyAvg = BPAvg(sysAvg = data[417].toInt() and 0xFF, diaAvg = data[418].toInt() and 0xFF, pulseAvg = data[419].toInt() and 0xFF)
                            val morningAvg = BPAvg(sysAvg = data[424].toInt() and 0xFF, diaAvg = data[425].toInt() and 0xFF, pulseAvg = data[426].toInt() and 0xFF)
                            val eveningAvg = BPAvg(sysAvg = data[431].toInt() and 0xFF, diaAvg = data[432].toInt() and 0xFF, pulseAvg = data[433].toInt() and 0xFF)
                            // Bytes 438 to 444 are passed on as raw unsigned values. Bytes 434 to
                            // 437 are not read.
                            val diag_memory_end_index_0 = data[438].toInt() and 0xFF
                            val diag_memory_end_index_1 = data[439].toInt() and 0xFF
                            val diag_memory_setting_0 = data[440].toInt() and 0xFF
                            val diag_memory_setting_1 = data[441].toInt() and 0xFF
                            val diagnostic_time = data[442].toInt() and 0xFF
                            val measurement_times_reminder = data[443].toInt() and 0xFF
                            val exclude_Average = data[444].toInt() and 0xFF

                            val mRecord = DRecordDiagnostic(
                                mode,
                                history_measurement_number,
                                mDatumList,
                                dailyAvg,
                                morningAvg,
                                eveningAvg,
                                diag_memory_end_index_0,
                                diag_memory_end_index_1,
                                diag_memory_setting_0,
                                diag_memory_setting_1,
                                diagnostic_time,
                                measurement_times_reminder,
                                exclude_Average
                            )
                            onDataResponseListener
                                ?.onResponseWBPReadDiagnosticModeHistory(mRecord)

                        }
                        // Clear, time write and user ID write replies carry only an
                        // acknowledgment. 0x81 in byte 4 counts as success.
                        CLEAR_SELECTED_MODE_HISTORY -> {
                            onDataResponseListener
                                ?.onResponseWBPClearSelectedModeHistory((data[4].toInt() and 0xFF) == 0x81)

                        }
                        CLEAR_CURRENT_MODE_HISTORY -> {
                            onDataResponseListener
                                ?.onResponseWBPClearCurrentModeHistory((data[4].toInt() and 0xFF) == 0x81)

                        }
                        WRITE_DEVICE_TIME -> {
                            onDataResponseListener
                                ?.onResponseWBPWriteDeviceTime((data[4].toInt() and 0xFF) == 0x81)
                        }
                        WRITE_NEW_USER_ID -> {
                            onDataResponseListener
                                ?.onResponseWBPWriteNewUserId((data[4].toInt() and 0xFF) == 0x81)
                        }
                        // Byte 4 repeats the sub-command. A value other than 1 or 2 produces no
                        // callback.
                        NOCTURAL_MODE_SETTING -> {
                            if (cmd01 == NOCTURAL_MODE_SETTING_READ) {
                                // Bytes 5 to 9 sit in the positions where
                                // changeNocturnalModeSetting writes the on/off value, year minus
                                // 2000, month, day and hour.
                                val nocturnalInfo = NocturnalInfo(
                                    data[5].toInt() and 0xFF,
                                    data[6].toInt() and 0xFF,
                                    data[7].toInt() and 0xFF,
                                    data[8].toInt() and 0xFF,
                                    data[9].toInt() and 0xFF
                                )
                                onDataResponseListener?.onResponseWBPReadNocturnalModeSetting(nocturnalInfo)
                            } else if (cmd01 == NOCTURAL_MODE_SETTING_CHANGE) {
                                onDataResponseListener?.onResponseWBPChangeNocturnalModeSetting((data[5].toInt() and 0xFF) == 0x81)
                            }
                        }
                        MEASUREMENT_SETTING -> {
                            if (cmd01 == MEASUREMENT_SETTING_READ) {
                                // Reverse of the table in writeMeasurementSetting. For example,
                                // code 3 gives 60 and code 7 gives 300, and an unknown code gives
                                // null.
                                val intervalTimeMinuteToSeconds =
                                    when (data[7].toInt() and 0xFF) {
                                        0 -> {
                                            0
                                        }

                                        1 -> {
                                            15
                                        }

                                        2 -> {
                                            30
                                        }

                                        3 -> {
                                            60
                                        }

                                        4 -> {
                                            120
                                        }

                                        5 -> {
                                            180
                                        }

                                        6 -> {
                                            240
                                        }

                                        7 -> {
                                            300
                                        }

                                        else -> {
                                            null
                                        }
                                    }

                                // Fields sit in the positions of the write frame. Byte 9 is
                                // skipped, as the write side sends zero there.
                                val measurementSetting = MeasurementSetting(
                                    data[5].toInt() and 0xFF, //measurement_times
                                    data[6].toInt() and 0xFF, //rest_time
                                    intervalTimeMinuteToSeconds,
                                    data[8].toInt() and 0xFF,  //exclude_average
                                    data[10].toInt() and 0xFF   //sw_afib
                                )

                                onDataResponseListener
                                    ?.onResponseWBPReadMeasurementSetting(measurementSetting)
                            } else if (cmd01 == MEASUREMENT_SETTING_WRITE) {
                                onDataResponseListener?.onResponseWBPWriteMeasurementSetting((data[5].toInt() and 0xFF) == 0x81)
                            }
                        }
                        ERASE_ALL_DEVICE_MEASURE_AND_ERROR_TIMES -> {

                        }
                        // The device ID is six bytes from byte 5. Byte 11 gives the connection
                        // type, and fixed-position counters follow.
                        READ_DEVICE_ID_AND_INFO -> {
                            val device_id = Method.byteArrayToIdString(
                                arrayOf(data[5], data[6], data[7], data[8], data[9], data[10])
                            )
                            // 0x42 -> Bluetooth
                            val connect_type = if ((data[11].toInt() and 0xFF) == 0x42) {
                                "Bluetooth"
                            } else {
                                (data[11].toInt() and 0xFF).toString()
                            }

                            // The lifetime measurement count uses three bytes, 13 to 15. Byte 12
                            // is not read.
                            val measurement_times = Method.highPlusLowToInt(arrayOf(data[13], data[14], data[15]))

                            // Each error counter uses two bytes. Bytes 16, 19, 22 and 25, which
                            // sit before the counters, are skipped.
                            val error_1_times = Method.highPlusLowToInt(arrayOf(data[17], data[18]))
                            val error_2_times = Method.highPlusLowToInt(arrayOf(data[20], data[21]))
                            val error_3_times = Method.highPlusLowToInt(arrayOf(data[23], data[24]))
                            val error_5_times = Method.highPlusLowToInt(arrayOf(data[26], data[27]))

                            val deviceInfo = DeviceInfo(
                                device_id,
                                connect_type,
                                measurement_times,
                                error_1_times,
                                error_2_times,
                                error_3_times,
                                error_5_times
                            )
                            onDataResponseListener?.onResponseWBPReadDeviceIDAndInfo(deviceInfo)
                        }
                        // Bytes 5 to 10 are passed on unchanged. The year stays the two-digit
                        // device value, unlike history years, which add 2000 and offsetYear.
                        READ_DEVICE_TIME -> {
                            val deviceTime = DeviceTime(
                                data[5].toInt() and 0xFF, //year
                                data[6].toInt() and 0xFF, //month
                                data[7].toInt() and 0xFF, //day
                                data[8].toInt() and 0xFF, //h
                                data[9].toInt() and 0xFF, //m
                                data[10].toInt() and 0xFF //s
                            )
                            onDataResponseListener?.onResponseWBPReadDeviceTime(deviceTime)
                        }
                        // Byte 4 is stored as the first field. The 11 ID bytes match the length
                        // that writeNewUserID sends.
                        READ_USER_ID_AND_VERSION_DATA -> {
                            // String(ByteArray) decodes with the platform default charset. Padding
                            // bytes written by the device appear in the result as characters.
                            val user_id = String(
                                byteArrayOf(
                                    data[5], data[6], data[7], data[8], data[9],
                                    data[10], data[11], data[12], data[13], data[14], data[15]
                                )
                            )

                            // The firmware name is three bytes, 47 to 49.
                            val fw_name = String(
                                byteArrayOf(data[47], data[48], data[49])
                            )
                            // The result has the form YYYY/MM/DD. Month and day below 10 get a
                            // leading zero, so month 4 gives "04/". The bytes are signed, so only
                            // values below 128 print as intended.
                            val fw_date = "${2000 + data[50].toInt()}/" +
                                    "${if (data[51] < 10) {
                                        "0" + data[51] + "/"
                                    } else {
                                        data[51].toString() + "/"
                                    }}" +
                                    if (data[52] < 10) {
                                        "0" + data[52]
                                    } else {
                                        data[52].toInt().toString()
                                    }
                            // Option bit characters 4 to 7 hold the feature flags. Characters 0 to
                            // 3 are not read.
                            val option = Method.byteToBinaryString(data[55])

                            val diagnostic_mode_afib = option[4].toString() == "1" // DIAGNOSTIC MODE AFIB (bit_4)
                            val usual_mode_afib = option[5].toString() == "1"    // USUAL MODE AFIB     (bit_5)
                            val nocturnal_mode = option[6].toString() == "1"     // NOCTURNAL MODE      (bit_6)
                            val bp_type = if (option[7].toString() == "1") {             // BP type             (bit_7)
                                "WBPHomeA"
                            } else {
                                "WBPHome"
                            }
                            // The battery is sent in tenths, so a byte of 33 gives 3.3.
                            val device_batt = (data[56].toInt() and 0xFF) / 10f
                            val b57 = (data[57].toInt() and 0xFF).toString().padStart(2, '0')
                            val b58 = (data[58].toInt() and 0xFF).toString()
                            // A zero in byte 57 gives "V1.0.<b58>". Otherwise its two decimal
                            // digits, a leading zero added, form the major and minor parts, e.g. 12
                            // and 5 give "V1.2.5", 7 and 5 give "V0.7.5".
                            val p_id = if (b57 == "00") {
                                "V1.0.$b58"
                            } else {
                                "V${b57[0]}.${b57[1]}.$b58"
                            }
                            // Every later history decoding adds this value. This is why the
                            // history builders ask for this reply first.
                            offsetYear = data[59].toInt() and 0xFF
                            val userIDAndVersionData = UserIDAndVersionData(
                                data[4].toInt() and 0xFF,
                                user_id,
                                fw_name,
                                fw_date,
                                data[53].toInt() and 0xFF,
                                data[54].toInt() and 0xFF,
                                diagnostic_mode_afib,
                                usual_mode_afib,
                                nocturnal_mode,
                                bp_type,
                                device_batt,
                                p_id,
                                offsetYear, //offset_year
                                data[60].toInt() and 0xFF,
                            )
                            // The callback comes first. The chained history request, if any,
                            // follows in the same call.
                            onDataResponseListener?.onResponseWBPReadUserIDAndVersionData(
                                userIDAndVersionData
                            )
                            // after the user ID / version data, send the history read that was requested
                            if ((currentCommand == null) || (currentCommand != READ_USUAL_MODE_HISTORY)) {
                                // Together with the test above, these nested checks act as a
                                // switch on currentCommand. Command 0 sends the plain usual read,
                                // 241 sends the packaged read, 1 sends the diagnostic read and 14
                                // sends the nocturnal read. Any other value, including a direct
                                // readUserIDAndVersionData, sends nothing.
                                if ((currentCommand == null) || (currentCommand != READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT)) {
                                    if ((currentCommand == null) || (currentCommand != READ_DIAGNOSTIC_MODE_HISTORY)) {
                                        if ((currentCommand != null) && (currentCommand == READ_NOCTURNAL_MODE_HISTORY)) {
                                            // Checksum 92 is the low byte of 77 + 255 + 2 + 14.
                                            // currentCommand stays 14, so the history reply is
                                            // still accepted.
                                            onDataResponseListener?.onWriteWBPCommand(
                                                Method.byteArrayOfInts(longArrayOf(0x4D, 0xFF, 2, READ_NOCTURNAL_MODE_HISTORY.toLong(), 92)),
                                                "$READ_NOCTURNAL_MODE_HISTORY: read nocturnal mode history"
                                            )
                                        }

                                    } else {
                                        // Checksum 79 is the low byte of 77 + 255 + 2 + 1 = 335.
                                        onDataResponseListener?.onWriteWBPCommand(
                                            Method.byteArrayOfInts(
                                                longArrayOf(
                                                    0x4D,
                                                    0xFF,
                                                    2,
                                                    READ_DIAGNOSTIC_MODE_HISTORY.toLong(),
                                                    79
                                                )
                                            ), "$READ_DIAGNOSTIC_MODE_HISTORY: read diagnostic mode history"
                                        )

                                    }

                                } else {

                                    // Length 3 adds the 241 sub-command, and the checksum 64 is
                                    // the low byte of 77 + 255 + 3 + 0 + 241 = 576.
                                    onDataResponseListener?.onWriteWBPCommand(
                                        Method.byteArrayOfInts(
                                            longArrayOf(
                                                0x4D,
                                                0xFF,
                                                3,
                                                READ_USUAL_MODE_HISTORY.toLong(),
                                                READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT.toLong(),
                                                64
                                            )
                                        ),
                                        "$READ_USUAL_MODE_HISTORY_EACH_MEASUREMENT: " +
                                                "read usual mode history each measurement"
                                    )

                                }

                            } else {

                                // Checksum 78 is the low byte of 77 + 255 + 2 + 0 = 334.
                                onDataResponseListener?.onWriteWBPCommand(
                                    Method.byteArrayOfInts(
                                        longArrayOf(
                                            0x4D,
                                            0xFF,
                                            2,
                                            READ_USUAL_MODE_HISTORY.toLong(),
                                            78
                                        )
                                    ), "$READ_USUAL_MODE_HISTORY: read usual mode history"
                                )

                            }
                        }
                        // Header bytes 4 to 9 hold the index and the starting year, month, date,
                        // hour and minute, all raw. Records of 7 bytes begin at byte 18.
                        READ_NOCTURNAL_MODE_HISTORY -> {
                            val data_index = data[4].toInt() and 0xFF
                            val initial_year = data[5].toInt() and 0xFF
                            val initial_month = data[6].toInt() and 0xFF
                            val initial_date = data[7].toInt() and 0xFF
                            val initial_hour = data[8].toInt() and 0xFF
                            val initial_minute = data[9].toInt() and 0xFF

                            val mDatumList = mutableListOf<MDataNocturnal>()
                            // Bytes 10 to 17 are not read. The loop stops before the checksum, as
                            // in the other history layouts.
                            for (i in 18 until data.size - 1 step 7) {
                                val byte_3rd = Method.byteToBinaryString(data[i + 3])
                                val byte_4th = Method.byteToBinaryString(data[i + 4])
                                val byte_5th = Method.byteToBinaryString(data[i + 5])
                                val byte_6th = Method.byteToBinaryString(data[i + 6])
                                // Each record starts with three readings. The date bits in bytes 3
                                // to 6 are decoded the same way as usual-mode records.
                                val systol_01 = data[i].toInt() and 0xFF
                                val systol_02 = data[i + 1].toInt() and 0xFF
                                val systole = data[i + 2].toInt() and 0xFF
                                val year =
                                    2000 + (byte_6th[0] + byte_3rd.substring(0, 4)).toInt(2) + offsetYear
                                val month = byte_3rd.substring(4).toInt(2)
                                val day = byte_4th.substring(0, 5).toInt(2)
                                val hour =
                                    (byte_4th.substring(5, 8) + byte_5th.substring(0, 2)).toInt(2)
                                val minute = byte_5th.substring(2, 8).toInt(2)
                                // Weekday flags use bit characters 2 to 7 of byte 6. Character 0
                                // belongs to the year and character 1 is not read.
                                val week_Sunday = byte_6th[2].toString() == "1"
                                val week_Monday = byte_6th[3].toString() == "1"
                                val week_Tuesday = byte_6th[4].toString() == "1"
                                val week_Wednesday = byte_6th[5].toString() == "1"
                                val week_Thursday = byte_6th[6].toString() == "1"
                                val week_Friday = byte_6th[7].toString() == "1"
                                mDatumList.add(
                                    MDataNocturnal(
                                        systol_01, systol_02, systole,
                                        year, month, day, hour, minute,
                                        week_Sunday, week_Monday, week_Tuesday, week_Wednesday, week_Thursday,
                                        week_Friday
                                    )
                                )
                            }

                            val mRecord = DRecordNocturnal(
                                data_index,
                                initial_year,
                                initial_month,
                                initial_date,
                                initial_hour,
                                initial_minute,
                                mDatumList
                            )

                            onDataResponseListener?.onResponseWBPReadNocturnalModeHistory(mRecord)

                        }
                        // Only the read sub-command is decoded. A write reply produces no
                        // callback.
                        SERIAL_NUMBER -> {
                            if (cmd01 == SERIAL_NUMBER_READ) {
                                // The serial number is 20 bytes, 5 to 24, decoded with the
                                // platform default charset.
                                val serial_number = String(
                                    byteArrayOf(
                                        data[5], data[6], data[7], data[8], data[9],
                                        data[10], data[11], data[12], data[13], data[14],
                                        data[15], data[16], data[17], data[18], data[19],
                                        data[20], data[21], data[22], data[23], data[24]
                                    )
                                )
                                onDataResponseListener?.onResponseWBPReadSerialNumber(serial_number)
                            } else if (cmd01 == SERIAL_NUMBER_WRITE) {
                            }
                        }
                    }
                }
            } else {
                // A frame that fails the length or checksum test is dropped without notice, unless
                // byte 3 is 0x91. A partial frame therefore has to be joined with the rest before
                // it is passed in.
                if ((data[3].toInt() and 0xFF) == 0x91) {
                    onDataResponseListener?.onResponseWBPNACK("nack")
                }
            }
        }

    }

    companion object {

        /**
         * Returns a new instance only when CheckSDK.checkSDKId returns category 7 for the given
         * id. Any other result gives null, so callers must handle a missing protocol object.
         */
        fun getInstance(sdkid: String, listener: OnDataResponseListener? = null): WBPProtocol? {
            val category = CheckSDK.checkSDKId(sdkid)
            if (category == 7) {
                return WBPProtocol(listener)
            } else {
                return null
            }
        }

    }

}
