/*
 * Parses frames received from a measuring device and builds the reply frames it expects. A caller
 * gets an instance from getInstance, sets a listener, and passes each received frame to
 * solveDataResult as a string or a byte list. Each frame's length field and checksum are checked,
 * byte 4 selects the command, and the decoded values go to the listener. Reply frames are not sent
 * from here: they are handed back through onWriteCommand, so the caller owns the transport. Every
 * outgoing frame starts with 0x4d 0xFE, then a two-byte count of the bytes after it, then a
 * command byte, and ends with the low byte of the sum of all earlier bytes.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import android.annotation.SuppressLint
import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.CalibrateParameter
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.ThermoMeasureData
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds no frame buffer, so each solveDataResult call must receive one complete frame.
 */
class ThermoProtocol private constructor(onDataResponseListener: OnDataResponseListener?) {
    val TAG = "ThermoProtocol"

    /**
     * Command codes are compared against byte 4 of an incoming frame. UPLOAD_CALIBRATE_PARAM is
     * also echoed in its own acknowledgement.
     */
    val UPLOAD_MEASURE_DATA = 0xA0//upload：上传，发送
    val SEND_REQUEST = 0xA1
    val UPLOAD_CALIBRATE_PARAM = 0xA2
    /**
     * Work modes are compared with byte 11 of a device-info frame. Only WORK_MODE_CAL changes
     * which reply is sent.
     */
    val WORK_MODE_BODY = 0
    val WORK_MODE_OBJECT = 1
    val WORK_MODE_MEMORY = 2
    val WORK_MODE_CAL = 3

    private var onDataResponseListener: OnDataResponseListener? = null

    private var currentCommand: Int? = null


    /**
     * Every response branch calls this listener with !!, so one must be set before frames are
     * parsed, or parsing throws NullPointerException.
     */
    interface OnDataResponseListener {
        //温度计向上位机输送的
        fun onResponseUploadMeasureData(thermoMeasureData: ThermoMeasureData)

        fun onResponseUploadCalibrate(calibrateParameters: List<CalibrateParameter>)

        //由上位机发出，控制输出
        fun onWriteCommand(byteArray: ByteArray)

        fun onResponseDeviceInfo(macAddress: String, workMode: Int, batteryVoltage: Float)
    }

    fun setOnDataResponseListener(onDataResponseListener: OnDataResponseListener) {
        this.onDataResponseListener = onDataResponseListener
    }

    companion object {
        /**
         * Builds a new instance on every call, not a shared one. It returns null unless
         * CheckSDK.checkSDKId returns exactly 1.
         */
        fun getInstance(sdkid: String, onDataResponseListener: OnDataResponseListener? = null): ThermoProtocol? {
            if (CheckSDK.checkSDKId(sdkid) == 1) {
                return ThermoProtocol(onDataResponseListener)
            }
            return null
        }

    }

    /**
     * The constructor parameter shadows the property of the same name, so it is copied here
     * explicitly.
     */
    init {
        this.onDataResponseListener = onDataResponseListener
    }

    /**
     * Builds the 12-byte time-set frame: header 0x4d 0xFE, length 0x00 0x08, command 0x01, six
     * date and time fields, then a checksum.
     */
    @SuppressLint("SimpleDateFormat")
    private fun writeDeviceTime(): ByteArray {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDate = Date()
        val formattedDate = sdf.format(currentDate)


        val longs = ArrayList<Long>()
        longs.add(0x4d)
        longs.add(0xFE)
        longs.add(0x00)
        longs.add(0x08)
        longs.add(0x01)

        val values = formattedDate.split(" ")
        // The year is sent as an offset from 2000, masked to one byte. Month and day follow as
        // plain numbers.
        longs.add((values[0].split("-")[0].toLong() - 2000) and 0xFF)
        longs.add(values[0].split("-")[1].toLong() and 0xFF)
        longs.add(values[0].split("-")[2].toLong() and 0xFF)


        // The time fields are copied as decimal numbers, so 09:05:30 gives the bytes 9, 5, 30.
        longs.add(values[1].split(":")[0].toLong() and 0xFF)
        longs.add(values[1].split(":")[1].toLong() and 0xFF)
        longs.add(values[1].split(":")[2].toLong() and 0xFF)

        // The sum of the eleven values before it is appended as the last element.
        var checkSum0 = 0L
        for (value in longs) {
            checkSum0 += value
        }

        longs.add(checkSum0)

        return Method.byteArrayOfInts(longs.toLongArray())
    }

    fun solveDataResult(data: String) {
        solveDataResult(Method.stringToByteList(data))
    }

    fun solveDataResult(data: List<Byte>) {
        // Bytes 2 and 3 hold the count of bytes that follow them, so the whole frame is that count
        // plus 4. For example, 0x00 0x02 fits a 6-byte frame. The frame needs at least four bytes
        // before this check. A frame that fails the length or checksum check is dropped silently.
        if (data.size == Method.highPlusLowToInt(arrayOf(data[2], data[3])) + 4) {
            if (Method.checkCS(data)) {
                when (data[4].toInt() and 0xFF) {
                    UPLOAD_MEASURE_DATA -> {
                        currentCommand = UPLOAD_MEASURE_DATA
                        // The frame 0x4d FE 00 02 81 CE acknowledges a measurement. It is sent
                        // before decoding and again after. 0xCE is the low byte of
                        // 0x4d+0xFE+0x02+0x81 = 0x1CE.
                        onDataResponseListener!!.onWriteCommand(
                            Method.byteArrayOfInts(
                                longArrayOf(
                                    0x4d,
                                    0xFE,
                                    0x00,
                                    0x02,
                                    0x81,
                                    0xCE
                                )
                            )
                        )
                        // The top bit of byte 7 is the mode flag. The other seven bits belong to
                        // the measured value.
                        var byteMode = Method.byteToBinaryString(data[7])

                        val bh = Method.byteToBinaryString(data[9])
                        val bl = Method.byteToBinaryString(data[10])


                        val mode = byteMode[0].toString().toInt()
                        // The month takes the top two bits of byte 9 and the top two bits of byte
                        // 10. The day and hour take the low six bits of each. For example, 0x4F
                        // and 0x8A give month 0110 = 6, day 001111 = 15 and hour 001010 = 10.
                        val month = Method.binaryStringToInt("" + bh[0] + bh[1] + bl[0] + bl[1])

                        val day = Method.binaryStringToInt("" + bh[2] + bh[3] + bh[4] + bh[5] + bh[6] + bh[7])
                        val hour = Method.binaryStringToInt("" + bl[2] + bl[3] + bl[4] + bl[5] + bl[6] + bl[7])

                        byteMode = byteMode.substring(1)
                        // When the flag is set, it is cleared before bytes 7 and 8 are joined, so
                        // it never enters the value. For example, 0x8E gives mode 1 and high byte
                        // 0x0E. The result is divided by 100 to give two decimals.
                        val measureData = if (mode == 0) {
                            Method.highPlusLowToInt(arrayOf(data[7], data[8])) / 100F
                        } else {
                            // high byte rebuilt from the bits following the mode flag
                            byteMode = "0$byteMode"
                            Method.highPlusLowToInt(arrayOf(byteMode.toInt(2).toByte(), data[8])) / 100F
                        }

                        val unit = data[11].toInt() and 0xff

                        // In byte 12, bit 7 is the error flag, bit 6 is the fever flag and the low
                        // six bits are the year. The error code is the whole byte, flag bits
                        // included, and only when error is set and fever is clear. For example,
                        // 0x85 gives error 1, fever 0, code 133 and year 5.
                        val bt = Method.byteToBinaryString(data[12])
                        val errorFlag = Method.binaryStringToInt(bt[0].toString())
                        val feverFlag = Method.binaryStringToInt(bt[1].toString())
                        val year = Method.binaryStringToInt("" + bt[2] + bt[3] + bt[4] + bt[5] + bt[6] + bt[7])
                        // The battery value comes from bytes 5 and 6, divided by 100.
                        val battery = Method.highPlusLowToInt(arrayOf(data[5], data[6])) / 100F
                        val m = ThermoMeasureData(
                            battery = battery,
                            measureData = measureData,
                            mode = mode,
                            unit = unit,
                            month = month,
                            day = day,
                            hour = hour,
                            errorFlag = errorFlag,
                            feverFlag = feverFlag,
                            errorCode = if (errorFlag == 1 && feverFlag == 0) bt.toInt(
                                2
                            ) and 0xff else 0,
                            year = year
                        )
                        onDataResponseListener!!.onResponseUploadMeasureData(m)


                        onDataResponseListener!!.onWriteCommand(
                            Method.byteArrayOfInts(
                                longArrayOf(
                                    0x4d,
                                    0xFE,
                                    0x00,
                                    0x02,
                                    0x81,
                                    0xCE
                                )
                            )
                        )
                    }
                    SEND_REQUEST -> {
                        currentCommand = SEND_REQUEST
                        val mac =
                            Method.byteArrayToIdString(
                                arrayOf(
                                    data[5],
                                    data[6],
                                    data[7],
                                    data[8],
                                    data[9],
                                    data[10]
                                )
                            )

                        val mode = data[11].toInt() and 0xff

                        // Byte 12 stores the battery value with an offset of 100, in hundredths,
                        // so 0xC8 (200) gives 3.0.
                        val bat = ((data[12].toInt() and 0xff) + 100) / 100F
                        val vs = if (data.size == 20) {
                            val yind = (data[16].toInt() and 0xff)
                            val y = if (yind < 10) "200$yind" else "20$yind"
                            var ms = data[17].toInt() and 0xff
                            val m = if (ms < 10) "0$ms" else "$ms"
                            var ds = data[18].toInt() and 0xff
                            val d = if (ds < 10) "0$ds" else "$ds"

                            ("" + String(byteArrayOf(data[13], data[14], data[15])) + "_${y}${m}${d}")
                        } else ""
                        // The info callback tolerates a null listener, but the reply below does
                        // not.
                        onDataResponseListener?.onResponseDeviceInfo(mac, mode, bat)

                        if (mode == WORK_MODE_CAL) {
                            // In calibration mode the reply echoes the six MAC bytes under command
                            // 0x01, and the checksum is masked to its low byte.
                            val checkSum = (0x4d + 0xFE + 0x00 + 0x08 + 0x01 + (data[5].toLong() and 0xff) + (data[6].toLong() and 0xff) + (data[7].toLong() and 0xff) + (data[8].toLong() and 0xff) + (data[9].toLong() and 0xff) + (data[10].toLong() and 0xff)) and 0xff
                            onDataResponseListener!!.onWriteCommand(
                                Method.byteArrayOfInts(
                                    longArrayOf(
                                        0x4d,
                                        0xFE,
                                        0x00,
                                        0x08,
                                        0x01,
                                        (data[5].toLong() and 0xff),
                                        (data[6].toLong() and 0xff),
                                        (data[7].toLong() and 0xff),
                                        (data[8].toLong() and 0xff),
                                        (data[9].toLong() and 0xff),
                                        (data[10].toLong() and 0xff),
                                        checkSum
                                    )
                                )
                            )
                        } else {
                            // In every other mode the device is sent the current local time
                            // instead.
                            onDataResponseListener!!.onWriteCommand(writeDeviceTime())
                        }
                    }
                    UPLOAD_CALIBRATE_PARAM -> {
                        currentCommand = UPLOAD_CALIBRATE_PARAM
                        // With a 22-byte frame, the loop starts at 5 and 13. That gives two
                        // parameters, read from bytes 5 to 20.
                        val calibrateParameters = ArrayList<CalibrateParameter>()
                        // Parameters are read at an 8-byte stride starting after the command byte,
                        // each block as four 16-bit values, high byte first. The last six bytes are
                        // never used as a start.
                        for (i in 5 until data.size - 5 - 1 step 8) {
                            val v = (0 until 4).map { Method.highPlusLowToInt(arrayOf(data[i + 2 * it], data[i + 2 * it + 1])) }
                            val c = CalibrateParameter(v[0], v[1], v[2], v[3])
                            calibrateParameters.add(c)
                        }
                        onDataResponseListener!!.onResponseUploadCalibrate(calibrateParameters)
                        // Acknowledges with 0x4d FE 00 02 A2 EF, where 0xEF is the low byte of
                        // 0x4d+0xFE+0x02+0xA2 = 0x1EF.
                        onDataResponseListener!!.onWriteCommand(
                            Method.byteArrayOfInts(
                                longArrayOf(
                                    0x4d,
                                    0xFE,
                                    0x00,
                                    0x02,
                                    UPLOAD_CALIBRATE_PARAM.toLong(),
                                    0xEF
                                )
                            )
                        )
                    }
                }
            }
        }

    }
}
