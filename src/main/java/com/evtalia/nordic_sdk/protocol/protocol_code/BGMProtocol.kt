/*
 * Builds request frames for a glucose meter and parses the frames it sends back, passing decoded
 * values to a listener. Each request builder stores its command code in currentCommand.
 * solveDataResult later uses that field to decide how to read a reply whose first byte is 0x92 or
 * 0x93, so a caller should send one request and feed in its reply before sending the next. 0x93
 * replies are also dispatched on byte 3, and two of those paths hand an acknowledgement frame to
 * onWriteCommand. Frames starting with 0x24 0x50 0x43 0x4C are dispatched on byte 4 and never read
 * currentCommand.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method.Companion.binaryStringToInt
import com.evtalia.nordic_sdk.Method.Companion.byteArrayOfInts
import com.evtalia.nordic_sdk.Method.Companion.byteToBinaryString
import com.evtalia.nordic_sdk.Method.Companion.checkCS
import com.evtalia.nordic_sdk.Method.Companion.highPlusLowToInt
import com.evtalia.nordic_sdk.Method.Companion.stringToByteList
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BGM700Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BGM700Function
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BleStatus
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.Date
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.MeterData
import java.util.Locale

/**
 * Glucose Meter
 */
class BGMProtocol {


    /**
     * Optional receiver of every parsed result. Each callback is made with ?., so without a
     * listener replies are still parsed and currentCommand still changes, but nothing is reported.
     */
    private var onDataResponseListener: OnDataResponseListener? = null

    companion object {

        /**
         * Get instance of the BGMProtocol object.
         *
         * @param sdkid the SDK id
         *
         * @return BGMProtocol instance of BGMProtocol if sdkid is valid, otherwise returns null
         */
        fun getInstance(
            sdkid: String,
            listener: OnDataResponseListener? = null
        ): BGMProtocol? {
            // Returns an instance only when CheckSDK.checkSDKId gives 5 for the id; any other
            // result yields null. The constructor is private, so this is the only way to obtain an
            // object.
            return if (CheckSDK.checkSDKId(sdkid) == 5) BGMProtocol(listener) else null
        }

    }

    private constructor(listener: OnDataResponseListener? = null) {
        this.onDataResponseListener = listener
    }

    /**
     * Replaces any listener given to getInstance; replies parsed after this call go to the new
     * one.
     */
    fun setOnDataResponseListener(listener: OnDataResponseListener) {
        onDataResponseListener = listener
    }


    //Handle
    val BLE_HEAD = 0x92
    /**
     * Compared with byte 0 of a reply that passed the length and checksum test in solveDataResult;
     * 0x92 and 0x93 replies are read by separate branches.
     */
    val METER_HEAD = 0x93


    //HeadControl
    val BLE_DEVICE_NAME = 0x01   // glucose meter Bluetooth device name
    /**
     * These codes are byte 3 of a 0x91 request and, through currentCommand, select the parser in
     * the 0x92 branch.
     */
    val BLE_FW_VERSION = 0x02    // glucose meter Bluetooth firmware version
    val GETTING_BLE_STATUS = 0x20

    // Meter Status
    val TRANSMISSION_ONE_METER_DATA = 0x35  // transmission one meter data
    /**
     * Like DATE_AND_TIME_OF_METER, these are answered with 0x93 frames that are matched through
     * currentCommand.
     */
    val BLE_POWER_OFF = 0x36 // glucose meter Bluetooth power off

    // Meter Parameter
    val DATE_AND_TIME_OF_METER = 0x45 // read date and time of meter

    // Glucose Data
    val UPLOAD_METER_DATA = 0x50 // upload data of meter
    /**
     * UPLOAD_METER_DATA, METER_DATA_TRANSMISSION_STATUS and COMMUNICATION_MODE are matched
     * directly against byte 3 of a 0x93 reply, so those frames are parsed whatever request was
     * built last.
     */
    val METER_DATA_TRANSMISSION_STATUS = 0x52 // check meter data transmission completely
    /**
     * selectCommunicationMode stores this code but puts only the mode value into its frame.
     */
    val COMMUNICATION_MODE = 0x53 // select communication mode

    // BGM700
    val CHECK_BGM700_FUNCTION = 0x30 // Check BGM700 function
    /**
     * Byte 4 of the BGM700 frames, used both in the requests built below and in the replies read
     * by the last branch of solveDataResult.
     */
    val CHECK_BGM700_BGM_TOTAL = 0xA1 // Check BGM700 BGM total
    val DOWNLOAD_BGM700_DATA = 0xA2 // Download BGM700 data
    val CHECK_BGM700_URIC_ACID_TOTAL = 0xA3 // Check BGM700 Uric Acid total
    val DOWNLOAD_BGM700_URIC_ACID = 0xA4 // Download BGM700 Uric Acid data
    val CHECK_BGM700_CHOLESTEROL_TOTAL = 0xA5 // Check BGM700 Cholesterol total
    val DOWNLOAD_BGM700_CHOLESTEROL = 0xA6 // Download BGM700 Cholesterol data

    /**
     * Command of the last request built; solveDataResult reads it to pick a decoder for 0x92 and
     * 0x93 replies. It starts null and each builder overwrites it. A handled reply sets it to
     * 0x00, which equals none of the command codes, so a repeated frame is ignored until a new
     * request is built.
     */
    private var currentCommand: Int? = null


    /**********************************************************************************************
     * Send control type interface
     **********************************************************************************************/
    fun getDeviceName(): ByteArray {
        // Each 0x91 request has its total length as byte 1 (5 here) and ends with the low 8 bits
        // of the sum of all earlier bytes. Since 0x91 + 0x05 + 0x27 = 0xBD, cs here is 0xBD + 0x01
        // = 0xBE.
        currentCommand = BLE_DEVICE_NAME
        val cs = (0xBDL + BLE_DEVICE_NAME) and 0xff
        return byteArrayOfInts(0x91, 0x5, 0x27, BLE_DEVICE_NAME.toLong(), cs)
    }

    fun getFirmwareVersion(): ByteArray {
        // Same five-byte frame as getDeviceName; cs = 0xBD + 0x02 = 0xBF.
        currentCommand = BLE_FW_VERSION
        val cs = (0xBDL + BLE_FW_VERSION) and 0xff
        return byteArrayOfInts(0x91, 0x5, 0x27, BLE_FW_VERSION.toLong(), cs)
    }

    fun gettingBLEStatus(): ByteArray {
        // cs = 0xBD + 0x20 = 0xDD.
        currentCommand = GETTING_BLE_STATUS
        val cs = (0xBDL + GETTING_BLE_STATUS) and 0xff
        return byteArrayOfInts(0x91, 0x5, 0x27, GETTING_BLE_STATUS.toLong(), cs)
    }

    fun transmissionOneMeterData(index: Int = 1): ByteArray {
        currentCommand = TRANSMISSION_ONE_METER_DATA
        // The index is padded to four decimal digits and split into two pairs, each sent as its
        // plain value rather than as hex digits: 123 becomes "0123", giving high 1 and low 23.
        // Above 9999 only the first four digits are used, so 12345 gives high 12 and low 34.
        var indexStr = index.toString()
        while (indexStr.length < 4) indexStr = "0$indexStr"
        val highIndex = "${indexStr[0]}${indexStr[1]}".toLong()   //high
        val lowIndex = "${indexStr[2]}${indexStr[3]}".toLong()    //low
        // index is sent as 2 bytes: low byte first, then high byte
        val cs =
            (0xBF + TRANSMISSION_ONE_METER_DATA + lowIndex + highIndex) and 0xff
        // The seven-byte frame's sum starts at 0x91 + 0x07 + 0x27 = 0xBF; for the default index 1,
        // cs = 0xBF + 0x35 + 1 + 0 = 0xF5.
        return byteArrayOfInts(
            0x91,
            0x7,
            0x27,
            TRANSMISSION_ONE_METER_DATA.toLong(),
            lowIndex,
            highIndex,
            cs
        )
    }

    fun blePowerOff(): ByteArray {
        currentCommand = BLE_POWER_OFF
        // This six-byte frame has 0x26 as byte 2 and one extra byte of value 1. Its base sum is
        // again 0x91 + 0x06 + 0x26 = 0xBD, so cs = 0xBD + 0x36 + 1 = 0xF4.
        val cs = (0xBDL + BLE_POWER_OFF + 1) and 0xff
        return byteArrayOfInts(0x91, 0x6, 0x26, BLE_POWER_OFF.toLong(), 1, cs)
    }

    fun getDeviceTime(): ByteArray {
        currentCommand = DATE_AND_TIME_OF_METER
        // The mask matters here: 0xBD + 0x45 = 0x102, so the sent checksum is 0x02.
        val cs = (0xBDL + DATE_AND_TIME_OF_METER) and 0xff
        return byteArrayOfInts(0x91, 0x5, 0x27, DATE_AND_TIME_OF_METER.toLong(), cs)
    }

    fun selectCommunicationMode(mode: Int = 1): ByteArray {
        currentCommand = COMMUNICATION_MODE
        // Byte 3 is the mode itself and there is no command byte. 0x91 + 0x05 + 0x11 = 0xA7, so
        // the default mode 1 gives cs = 0xA8. No currentCommand case matches COMMUNICATION_MODE;
        // the answer is recognised by its byte 3 in solveDataResult.
        val cs = (0xA7L + mode) and 0xff
        return byteArrayOfInts(0x91, 0x5, 0x11, mode.toLong(), cs)
    }

    fun checkBGM700Function(): ByteArray {
        currentCommand = CHECK_BGM700_FUNCTION
        // BGM700 requests are 11 bytes with no length byte. Their checksum adds every byte after
        // the leading 0x24, and 0x50 + 0x43 + 0x4C = 0xDF, so here cs = 0xDF + 0x30 = 0x10F,
        // masked to 0x0F.
        val cs = (0xDF + CHECK_BGM700_FUNCTION) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, CHECK_BGM700_FUNCTION.toLong(), 0x00, 0x00, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun checkBGM700BGMTotal(): ByteArray {
        currentCommand = CHECK_BGM700_BGM_TOTAL
        // The 0x11 at position 6 joins the sum: 0xDF + 0xA1 + 0x11 = 0x191, masked to 0x91.
        val cs = (0xDF + CHECK_BGM700_BGM_TOTAL + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, CHECK_BGM700_BGM_TOTAL.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun downloadBGM700Data(): ByteArray {
        currentCommand = DOWNLOAD_BGM700_DATA
        // cs = 0xDF + 0xA2 + 0x11 = 0x192, masked to 0x92.
        val cs = (0xDF + DOWNLOAD_BGM700_DATA + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, DOWNLOAD_BGM700_DATA.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun checkBGM700UricAcidTotal(): ByteArray {
        currentCommand = CHECK_BGM700_URIC_ACID_TOTAL
        // cs = 0xDF + 0xA3 + 0x11 = 0x193, masked to 0x93.
        val cs = (0xDF + CHECK_BGM700_URIC_ACID_TOTAL + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, CHECK_BGM700_URIC_ACID_TOTAL.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun downloadBGM700UricAcid(): ByteArray {
        currentCommand = DOWNLOAD_BGM700_URIC_ACID
        // cs = 0xDF + 0xA4 + 0x11, masked to 0x94.
        val cs = (0xDF + DOWNLOAD_BGM700_URIC_ACID + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, DOWNLOAD_BGM700_URIC_ACID.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun checkBGM700CholesterolTotal(): ByteArray {
        currentCommand = CHECK_BGM700_CHOLESTEROL_TOTAL
        // cs = 0xDF + 0xA5 + 0x11, masked to 0x95.
        val cs = (0xDF + CHECK_BGM700_CHOLESTEROL_TOTAL + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, CHECK_BGM700_CHOLESTEROL_TOTAL.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    fun downloadBGM700Cholesterol(): ByteArray {
        currentCommand = DOWNLOAD_BGM700_CHOLESTEROL
        // cs = 0xDF + 0xA6 + 0x11, masked to 0x96.
        val cs = (0xDF + DOWNLOAD_BGM700_CHOLESTEROL + 0x11) and 0xff
        return byteArrayOfInts(0x24, 0x50, 0x43, 0x4C, DOWNLOAD_BGM700_CHOLESTEROL.toLong(), 0x00, 0x11, 0x00, 0x00, 0x00, cs.toLong())
    }

    /**
     * Converts the text with stringToByteList, then parses the bytes exactly as the List<Byte>
     * overload does.
     */
    fun solveDataResult(data: String) {
        solveDataResult(stringToByteList(data))
    }

    fun solveDataResult(data: List<Byte>) {
        // The BGM700 header test in the else branch reads bytes 0–3 and dispatches on byte 4, so
        // shorter input is dropped silently.
        if (data.size < 4) return
        // A frame takes this branch only when byte 1, read unsigned, equals the frame's size and
        // checkCS accepts it. Anything else is tried as a BGM700 frame in the last branch, where
        // no checksum is tested.
        if (data.size == data[1].toInt().and(0xFF) && checkCS(data)) {
            // Byte 2 is the acknowledgement: 0x11 reads as "success", and any other value as
            // "error: " plus its uppercase hex, so 0x22 gives "error: 22".
            val ack = when (data[2].toInt().and(0xFF)) {
                0x11 -> "success"
                else -> "error: ${String.format("%x", data[2]).uppercase(Locale.ROOT)}"
            }
            when (data[0].toInt().and(0xFF)) {
                BLE_HEAD -> {
                    // 0x92 replies carry no command code, so the request stored in currentCommand
                    // decides how they are read. If it is null, 0x00 or any other code, the frame
                    // is dropped.
                    when (currentCommand) {
                        BLE_DEVICE_NAME -> {
                            // Byte 3 goes to the listener as the status argument, and bytes 4 to
                            // 10 are decoded as a seven-byte UTF-8 name. A short frame returns
                            // before currentCommand is reset, so a full reply can still arrive
                            // later.
                            if (data.size < 11) return
                            val name =
                                String(
                                    byteArrayOf(data[4], data[5], data[6], data[7], data[8], data[9], data[10]),
                                    Charsets.UTF_8
                                )
                            onDataResponseListener?.onResponseBLEDeviceName(
                                ack,
                                data[3].toInt().and(0xFF),
                                name
                            )
                            currentCommand = 0x00
                        }
                        BLE_FW_VERSION -> {
                            // Bytes 4 to 8 form the UTF-8 version text, and byte 3 is passed
                            // through as it is for the name.
                            if (data.size < 9) return
                            val version =
                                String(
                                    byteArrayOf(data[4], data[5], data[6], data[7], data[8]),
                                    Charsets.UTF_8
                                )
                            onDataResponseListener?.onResponseBLEFirmwareVersion(
                                ack,
                                data[3].toInt().and(0xFF),
                                version
                            )
                            currentCommand = 0x00
                        }
                        GETTING_BLE_STATUS -> {
                            if (data.size < 5) return
                            // Status fields are read from characters 7, 6 and 5 of the binary
                            // string of byte 4, the lowest bit first.
                            val binaryString = byteToBinaryString(data[4])
                            // Each field is the single character at that index, turned into 0 or 1
                            // by digitToInt; characters 0 to 4 are not read.
                            val bleStatus = BleStatus(
                                device_status = binaryString[7].digitToInt(),   //01b:暫停連線 10b:開始連線
                                transmission_completion_status = binaryString[6].digitToInt(),  //0x00 是沒有上傳完成 0x01 是上傳完成
                                transmission_pause_control = binaryString[5].digitToInt()
                            )

                            onDataResponseListener?.onResponseGettingBLEStatus(ack, bleStatus)
                            currentCommand = 0x00
                        }
                    }
                }
                METER_HEAD -> {
                    // Only the parsers driven by requests are here. Afterwards the same frame is
                    // also matched on byte 3 below, so both switches can act on one frame.
                    when (currentCommand) {
                        TRANSMISSION_ONE_METER_DATA -> {
                            if (data.size < 5) return
                            // Bytes 3 and 4 are passed to highPlusLowToInt in that order. An index
                            // of 0 makes the frame be read as a record count instead of a record.
                            val meterIndex =
                                highPlusLowToInt(arrayOf(data[3], data[4]))
                            if (meterIndex != 0x00) {
                                if (data.size < 11) return
                                // Characters 0 and 1 of byte 5's binary string are the high and
                                // low flags, and characters 2 to 7 are the year past 2000:
                                // "00011000" gives flags 0 and 0 and year 24 + 2000 = 2024.
                                val binaryYear =
                                    byteToBinaryString(data[5])
                                val year = binaryYear.substring(2, binaryYear.length).binaryStringToInt() + 2000

                                val binaryMonthChecked =
                                    byteToBinaryString(data[6])
                                // Byte 6 holds the month in characters 0 to 3, the overflow flag
                                // in 4, the meal code in 5 and 6, and the connection flag in 7. So
                                // "00110010" gives month 3, meal "01" and connection flag 0.
                                val month =
                                    binaryMonthChecked.substring(
                                        0,
                                        4
                                    ).binaryStringToInt()
                                val measuredCheckBit =
                                    "${binaryMonthChecked[5]}${binaryMonthChecked[6]}"
                                val bleChecked = binaryMonthChecked[7].digitToInt()

                                val binaryDateChecked =
                                    byteToBinaryString(data[7])
                                // The day comes from characters 3 to 7 of byte 7; its characters 0
                                // to 2 are the low part of the hour, read below.
                                val date = binaryDateChecked.substring(3, binaryDateChecked.length).binaryStringToInt()

                                val binaryTimeChecked =
                                    byteToBinaryString(data[8])
                                // The minute is characters 0 to 5 of byte 8. The hour is five
                                // characters: 6 and 7 of byte 8, then 0 to 2 of byte 7. So byte 8
                                // "00111101" and byte 7 "01000101" give minute 15, day 5 and hour
                                // "01010" = 10.
                                val minute =
                                    binaryTimeChecked.substring(
                                        0,
                                        6
                                    ).binaryStringToInt()
                                val hourStr = "${binaryTimeChecked[6]}${binaryTimeChecked[7]}${binaryDateChecked[0]}${binaryDateChecked[1]}${binaryDateChecked[2]}"
                                val hour = hourStr.binaryStringToInt()

                                // Bytes 10 and 9 are passed in that order, the reverse of their
                                // position in the frame.
                                val glucoseBinary = highPlusLowToInt(arrayOf(data[10], data[9]))

                                val meterData = MeterData(
                                    binaryYear[0].digitToInt(),     //1:high 0:normal
                                    binaryYear[1].digitToInt(),      //1:low 0:normal
                                    year,
                                    month,
                                    binaryMonthChecked[4].digitToInt(), //1:overflow 0:normal
                                    measuredCheckBit,  //00:no setting 01:before meal 10:after meal
                                    bleChecked, //1:ble connected 0: ble disconnected
                                    hour,
                                    date,
                                    minute,
                                    glucoseBinary
                                )

                                // count is passed as null because this frame holds a record.
                                onDataResponseListener?.onResponseTransmissionOneMeterData(
                                    ack,
                                    meterIndex,
                                    null,
                                    meterData
                                )
                                currentCommand = 0x00
                            } else {
                                // With index 0, bytes 6 and 5 form the count and the record is
                                // null. Only seven bytes are required because no date fields are
                                // read.
                                if (data.size < 7) return
                                val count = highPlusLowToInt(arrayOf(data[6], data[5]))
                                onDataResponseListener?.onResponseTransmissionOneMeterData(
                                    ack,
                                    meterIndex,
                                    count,
                                    null
                                )
                                currentCommand = 0x00
                            }
                        }
                        // Any checked 0x93 frame completes a pending power-off request, and only
                        // its acknowledgement is reported.
                        BLE_POWER_OFF -> {
                            onDataResponseListener?.onResponseBLEPowerOff(ack)
                            currentCommand = 0x00
                        }
                        DATE_AND_TIME_OF_METER -> {
                            // Unlike the record frames, these fields are whole bytes: bytes 3 to 7
                            // hold the year past 2000, then month, day, hour and minute. Byte 3 =
                            // 0x18 gives 2024.
                            if (data.size < 8) return
                            val minute = data[7].toInt().and(0xFF)
                            val hour =
                                data[6].toInt().and(0xFF)
                            val day =
                                data[5].toInt().and(0xFF)
                            val month =
                                data[4].toInt().and(0xFF)
                            val year =
                                (data[3].toInt().and(0xFF)) + 2000

                            val date =
                                Date(
                                    year = year,
                                    month = month,
                                    day = day,
                                    hour = hour,
                                    minute = minute
                                )
                            onDataResponseListener?.onResponseReadDeviceTime(ack, date)
                            currentCommand = 0x00
                        }
                    }
                    // Frames the meter sends without a matching request are recognised by byte 3.
                    // These branches set currentCommand to their own code instead of clearing it.
                    when (data[3].toInt().and(0xFF)) {
                        UPLOAD_METER_DATA -> {
                            // The record layout matches the one in TRANSMISSION_ONE_METER_DATA,
                            // shifted one byte lower: year in byte 4, month in 5, day in 6, minute
                            // in 7, and the value from bytes 9 and 8.
                            if (data.size < 10) return
                            currentCommand = UPLOAD_METER_DATA
                            val binaryYear =
                                byteToBinaryString(data[4])
                            val year = binaryYear.substring(2, binaryYear.length).binaryStringToInt() + 2000

                            val binaryMonthChecked =
                                byteToBinaryString(data[5])
                            val month =
                                binaryMonthChecked.substring(
                                    0,
                                    4
                                ).binaryStringToInt()
                            val measuredCheckBit =
                                "${binaryMonthChecked[5]}${binaryMonthChecked[6]}"

                            val binaryDateChecked =
                                byteToBinaryString(data[6])
                            val date = binaryDateChecked.substring(3, binaryDateChecked.length).binaryStringToInt()

                            val binaryTimeChecked =
                                byteToBinaryString(data[7])
                            val minute =
                                binaryTimeChecked.substring(
                                    0,
                                    6
                                ).binaryStringToInt()
                            val hourStr = "${binaryTimeChecked[6]}${binaryTimeChecked[7]}${binaryDateChecked[0]}${binaryDateChecked[1]}${binaryDateChecked[2]}"
                            val hour = hourStr.binaryStringToInt()

                            val glucoseBinary = highPlusLowToInt(arrayOf(data[9], data[8]))

                            val uploadMeterData = MeterData(
                                binaryYear[0].digitToInt(),     //1:high 0:normal
                                binaryYear[1].digitToInt(),      //1:low 0:normal
                                year,
                                month,
                                binaryMonthChecked[4].digitToInt(), //1:overflow 0:normal
                                measuredCheckBit,  //00:no setting 01:before meal 10:after meal
                                binaryMonthChecked[7].digitToInt(), //1:ble connected 0: ble disconnected
                                hour,
                                date,
                                minute,
                                glucoseBinary
                            )
                            onDataResponseListener?.onResponseUploadMeterData(uploadMeterData)
                            // After the record is reported, the listener is asked to write a
                            // five-byte 0x91 acknowledgement carrying UPLOAD_METER_DATA. Its sum
                            // starts from the same 0xBD base as the other five-byte requests.
                            val cs = (0xBD + UPLOAD_METER_DATA).toLong()
                            onDataResponseListener?.onWriteCommand(
                                "UPLOAD_METER_DATA",
                                byteArrayOfInts(0x91, 0x5, 0x27, UPLOAD_METER_DATA.toLong(), cs)
                            )
                        }
                        METER_DATA_TRANSMISSION_STATUS -> {
                            if (data.size < 5) return
                            currentCommand = METER_DATA_TRANSMISSION_STATUS
                            // Completion is reported only when byte 4 equals 0x01; any other value
                            // reports false.
                            val isSuccess = data[4].toInt().and(0xFF) == 0x01
                            onDataResponseListener?.onResponseMeterDataTransmittedCompletely(
                                isSuccess
                            )
                            // The acknowledgement is fixed: 0x91, length 4, 0x11, then 0xA6, which
                            // is 0x91 + 0x04 + 0x11.
                            onDataResponseListener?.onWriteCommand(
                                "METER_DATA_TRANSMISSION_STATUS",
                                byteArrayOfInts(0x91, 0x4, 0x11, 0xA6)
                            )
                        }
                        COMMUNICATION_MODE -> {
                            // No field is read; any checked 0x93 frame with this byte 3 is
                            // reported as success.
                            currentCommand = COMMUNICATION_MODE
                            onDataResponseListener?.onResponseCommunicationMode(true)
                        }


                    }
                }
            }

        }
        else if (data.size > 4 && (data[0].toInt().and(0xFF)) == 0x24 && (data[1].toInt().and(0xFF)) == 0x50 &&
            data[2].toInt().and(0xFF) == 0x43 && data[3].toInt().and(0xFF) == 0x4C) {
            // BGM700 frames are matched only by their four-byte prefix and byte 4. There is no
            // length or checksum test and no use of currentCommand, and each case checks only that
            // the bytes it reads exist.
            when (data[4].toInt().and(0xFF)) {
                CHECK_BGM700_FUNCTION -> {
                    if (data.size < 7) return
                    // Parse BGM700 function response
                    val binaryString = byteToBinaryString(data[6])
                    val bloodGlucose = binaryString[7].digitToInt() == 1
                    val bloodKetone = binaryString[4].digitToInt() == 1
                    // GKI is reported as supported only when both the glucose and ketone flags are
                    // set.
                    val isSupportGKI = bloodGlucose && bloodKetone
                    val bgm700Function = BGM700Function(
                        support_blood_glucose = bloodGlucose,
                        support_cholesterol = binaryString[6].digitToInt() == 1,
                        support_hemoglobin = binaryString[5].digitToInt() == 1,
                        support_blood_ketone = bloodKetone,
                        support_uric_acid = binaryString[1].digitToInt() == 1,
                        support_ir_temperature = binaryString[0].digitToInt() == 1,
                        support_gki = isSupportGKI
                    )
                    onDataResponseListener?.onResponseCheckBGM700Function(bgm700Function)
                }
                CHECK_BGM700_BGM_TOTAL -> {
                    if (data.size < 12) return
                    // Parse BGM total response
                    val total = highPlusLowToInt(arrayOf(data[11], data[10]))
                    onDataResponseListener?.onResponseCheckBGM700BGMTotal(total)
                }
                DOWNLOAD_BGM700_DATA -> {
                    if (data.size < 28) return
                    //byteStr is case of StringBuilder
                    val byteString = StringBuilder()
                    val byteString2 = StringBuilder()
                    // Bytes 15, 14, 13 and 12 are appended in that order to form one 32-character
                    // string, and the date fields are cut from it by position.
                    byteString.append(byteToBinaryString(data[15]))
                    byteString.append(byteToBinaryString(data[14]))
                    byteString.append(byteToBinaryString(data[13]))
                    byteString.append(byteToBinaryString(data[12]))
                    // Characters 0 to 5 are seconds, 6 to 11 minutes, 12 to 15 the month stored
                    // one below its value, 17 to 21 the hour, 22 to 26 the day and 27 to 31 the
                    // year past 2000. Character 16 is not read. Month characters "0010" give 2 + 1
                    // = 3.
                    val year = byteString.substring(27, 32).toInt(2) + 2000
                    val day = byteString.substring(22, 27).toInt(2)
                    val hr = byteString.substring(17, 22).toInt(2)
                    val month =
                        byteString.substring(12, 16)
                            .toInt(2) + 1
                    val mi = byteString.substring(6, 12).toInt(2)
                    val sec = byteString.substring(0, 6).toInt(2)
                    byteString2.append(byteToBinaryString(data[23]))
                    byteString2.append(byteToBinaryString(data[22]))

                    // Bytes 23 and 22 form a 16-character string. Its first nine characters
                    // divided by 100 give the temperature, so "011111111" (255) gives 2.55, and
                    // its last seven characters are autoCode.
                    val temper = byteString2.substring(0, 9).toInt(2) / 100f
                    val autoCode = byteString2.substring(9, 16).toInt(2) //自動洗脂號碼;運算非設定

                    val byteStr3 = byteToBinaryString(data[27])

                    // Character 0 of byte 27 picks the sample type, and any value other than "0"
                    // means control liquid. Characters 1 and 2 pick the meal label, and "11"
                    // leaves it empty.
                    val action = when (byteStr3[0].toString()) {
                        "0" -> "Blood"
                        else -> "Quality control liquid"
                    }
                    val measuredCheckBit = "${byteStr3[1]}${byteStr3[2]}"
                    val meal = when (measuredCheckBit) {
                        "00" -> "no setting"
                        "01" -> "Before meal"
                        "10" -> "After meal"
                        else -> ""
                    }

                    // Each two-byte value passes the higher-indexed byte first: index from 11 and
                    // 10, glucose from 17 and 16, ketone from 19 and 18, gki from 21 and 20, and
                    // strip_id from 25 and 24 divided by 100. Byte 26 is copied unsigned as
                    // check_bit.
                    val bgm700Data = BGM700Data(
                        index = highPlusLowToInt(arrayOf(data[11], data[10])),
                        year = year,
                        month = month,
                        day = day,
                        hour = hr,
                        minute = mi,
                        second = sec,
                        glucose = highPlusLowToInt(arrayOf(data[17], data[16])),
                        ketone = highPlusLowToInt(arrayOf(data[19], data[18])),
                        gki = highPlusLowToInt(arrayOf(data[21], data[20])),
                        temperature = temper,
                        autoCode = autoCode,
                        strip_id = highPlusLowToInt(arrayOf(data[25], data[24])) / 100f,
                        check_bit = data[26].toInt().and(0xFF),
                        action = action,
                        meal_time = meal
                    )
                    onDataResponseListener?.onResponseDownloadBGM700BGM(bgm700Data)
                }
                CHECK_BGM700_URIC_ACID_TOTAL -> {
                    if (data.size < 12) return
                    val total = highPlusLowToInt(arrayOf(data[11], data[10]))
                    onDataResponseListener?.onResponseCheckBGM700UricAcidTotal(total)
                }
                DOWNLOAD_BGM700_URIC_ACID -> {
                    // The uric acid record uses the same 28-byte layout and decoding as
                    // DOWNLOAD_BGM700_DATA; only the callback differs.
                    if (data.size < 28) return
                    //byteStr is case of StringBuilder
                    val byteString = StringBuilder()
                    val byteString2 = StringBuilder()
                    byteString.append(byteToBinaryString(data[15]))
                    byteString.append(byteToBinaryString(data[14]))
                    byteString.append(byteToBinaryString(data[13]))
                    byteString.append(byteToBinaryString(data[12]))
                    val year = byteString.substring(27, 32).toInt(2) + 2000
                    val day = byteString.substring(22, 27).toInt(2)
                    val hr = byteString.substring(17, 22).toInt(2)
                    val month =
                        byteString.substring(12, 16)
                            .toInt(2) + 1
                    val mi = byteString.substring(6, 12).toInt(2)
                    val sec = byteString.substring(0, 6).toInt(2)
                    byteString2.append(byteToBinaryString(data[23]))
                    byteString2.append(byteToBinaryString(data[22]))

                    val temper = byteString2.substring(0, 9).toInt(2) / 100f
                    val autoCode = byteString2.substring(9, 16).toInt(2) //自動洗脂號碼;運算非設定

                    val byteStr3 = byteToBinaryString(data[27])

                    val action = when (byteStr3[0].toString()) {
                        "0" -> "Blood"
                        else -> "Quality control liquid"
                    }
                    val measuredCheckBit = "${byteStr3[1]}${byteStr3[2]}"
                    val meal = when (measuredCheckBit) {
                        "00" -> "no setting"
                        "01" -> "Before meal"
                        "10" -> "After meal"
                        else -> ""
                    }

                    val bgm700Data = BGM700Data(
                        index = highPlusLowToInt(arrayOf(data[11], data[10])),
                        year = year,
                        month = month,
                        day = day,
                        hour = hr,
                        minute = mi,
                        second = sec,
                        glucose = highPlusLowToInt(arrayOf(data[17], data[16])),
                        ketone = highPlusLowToInt(arrayOf(data[19], data[18])),
                        gki = highPlusLowToInt(arrayOf(data[21], data[20])),
                        temperature = temper,
                        autoCode = autoCode,
                        strip_id = highPlusLowToInt(arrayOf(data[25], data[24])) / 100f,
                        check_bit = data[26].toInt().and(0xFF),
                        action = action,
                        meal_time = meal
                    )
                    onDataResponseListener?.onResponseDownloadBGM700UricAcid(bgm700Data)
                }
                CHECK_BGM700_CHOLESTEROL_TOTAL -> {
                    if (data.size < 12) return
                    val total = highPlusLowToInt(arrayOf(data[11], data[10]))
                    onDataResponseListener?.onResponseCheckBGM700CholesterolTotal(total)
                }
                DOWNLOAD_BGM700_CHOLESTEROL -> {
                    // The cholesterol record uses the same 28-byte layout and decoding as
                    // DOWNLOAD_BGM700_DATA; only the callback differs.
                    if (data.size < 28) return
                    //byteStr is case of StringBuilder
                    val byteString = StringBuilder()
                    val byteString2 = StringBuilder()
                    byteString.append(byteToBinaryString(data[15]))
                    byteString.append(byteToBinaryString(data[14]))
                    byteString.append(byteToBinaryString(data[13]))
                    byteString.append(byteToBinaryString(data[12]))
                    val year = byteString.substring(27, 32).toInt(2) + 2000
                    val day = byteString.substring(22, 27).toInt(2)
                    val hr = byteString.substring(17, 22).toInt(2)
                    val month =
                        byteString.substring(12, 16)
                            .toInt(2) + 1
                    val mi = byteString.substring(6, 12).toInt(2)
                    val sec = byteString.substring(0, 6).toInt(2)
                    byteString2.append(byteToBinaryString(data[23]))
                    byteString2.append(byteToBinaryString(data[22]))

                    val temper = byteString2.substring(0, 9).toInt(2) / 100f
                    val autoCode = byteString2.substring(9, 16).toInt(2) //自動洗脂號碼;運算非設定

                    val byteStr3 = byteToBinaryString(data[27])

                    val action = when (byteStr3[0].toString()) {
                        "0" -> "Blood"
                        else -> "Quality control liquid"
                    }
                    val measuredCheckBit = "${byteStr3[1]}${byteStr3[2]}"
                    val meal = when (measuredCheckBit) {
                        "00" -> "no setting"
                        "01" -> "Before meal"
                        "10" -> "After meal"
                        else -> ""
                    }

                    val bgm700Data = BGM700Data(
                        index = highPlusLowToInt(arrayOf(data[11], data[10])),
                        year = year,
                        month = month,
                        day = day,
                        hour = hr,
                        minute = mi,
                        second = sec,
                        glucose = highPlusLowToInt(arrayOf(data[17], data[16])),
                        ketone = highPlusLowToInt(arrayOf(data[19], data[18])),
                        gki = highPlusLowToInt(arrayOf(data[21], data[20])),
                        temperature = temper,
                        autoCode = autoCode,
                        strip_id = highPlusLowToInt(arrayOf(data[25], data[24])) / 100f,
                        check_bit = data[26].toInt().and(0xFF),
                        action = action,
                        meal_time = meal
                    )
                    onDataResponseListener?.onResponseDownloadBGM700Cholesterol(bgm700Data)
                }
            }
        }
    }

    /**
     * Receives every parsed reply, so an implementer must provide all of its methods.
     * onWriteCommand carries frames the parser wants sent back to the meter, because this class
     * builds bytes but never writes them.
     */
    interface OnDataResponseListener {
        /**
         * bleStatus here is byte 3 of the reply, read unsigned.
         */
        fun onResponseBLEDeviceName(ack: String, bleStatus: Int, deviceName: String)
        fun onResponseBLEFirmwareVersion(ack: String, bleStatus: Int, firmVersion: String)
        fun onResponseGettingBLEStatus(ack: String, bleStatus: BleStatus)
        /**
         * index is the value from bytes 3 and 4. When it is 0 only len is set; otherwise only
         * meterData is set.
         */
        fun onResponseTransmissionOneMeterData(
            ack: String,
            index: Int,
            len: Int?,
            meterData: MeterData?
        )

        fun onResponseBLEPowerOff(ack: String)
        fun onResponseReadDeviceTime(ack: String, date: Date)
        fun onResponseUploadMeterData(uploadMeterData: MeterData)
        fun onResponseMeterDataTransmittedCompletely(isSuccess: Boolean)
        fun onResponseCommunicationMode(isSuccess: Boolean)
        /**
         * Called with the name "UPLOAD_METER_DATA" or "METER_DATA_TRANSMISSION_STATUS" and the
         * acknowledgement frame to send.
         */
        fun onWriteCommand(responseCommand: String, byteArray: ByteArray)

        fun onResponseCheckBGM700Function(bgm700Function: BGM700Function)
        fun onResponseCheckBGM700BGMTotal(total: Int)
        fun onResponseDownloadBGM700BGM(bgm700Data: BGM700Data)
        fun onResponseCheckBGM700UricAcidTotal(total: Int)
        fun onResponseDownloadBGM700UricAcid(bgm700Data: BGM700Data)
        fun onResponseCheckBGM700CholesterolTotal(total: Int)
        fun onResponseDownloadBGM700Cholesterol(bgm700Data: BGM700Data)
    }

}
