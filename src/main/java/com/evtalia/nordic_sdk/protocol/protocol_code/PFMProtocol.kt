/*
 * Builds command frames for a measuring device and decodes its replies, passing decoded results to
 * a listener. Each builder records its command code in currentCommand and returns a byte frame.
 * The frame is the header 0x4D 0xFF 0x00, a length byte, the command code, any payload and a sum
 * checksum. The caller sends that frame and later passes the reply to solveDataResult.
 * solveDataResult checks the reply's length and checksum, then picks a decoder. A 6-byte status
 * reply is matched through currentCommand; a longer reply is matched by its own command byte. The
 * decoded value goes to one OnDataResponseListener callback.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import android.annotation.SuppressLint
import com.evtalia.nordic_sdk.Method.Companion.byteArrayOfInts
import com.evtalia.nordic_sdk.Method.Companion.charToLong
import com.evtalia.nordic_sdk.Method.Companion.checkCS
import com.evtalia.nordic_sdk.Method.Companion.highPlusLowToInt
import com.evtalia.nordic_sdk.Method.Companion.stringToByteList
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.DRecordPFM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.MData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.MResult
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.PFMWaveForm
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.UserIdAndVersionData
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The constructor is private, so getInstance is the only way to get an instance, and it gates
 * creation on the sdkid check. Each instance holds one pending command, so frames built on one
 * instance should be answered in the order they were built.
 */
class PFMProtocol private constructor(listener: OnDataResponseListener? = null) {
    private val TAG = "PFMProtocol"
    /**
     * Command codes. Every builder writes its code at index 4 of the frame, and solveDataResult
     * matches longer replies against index 4 by these same values.
     */
    private val READ_ALL_HISTORY_DATA = 0
    private val CLEAR_ALL_HISTORY_DATA = 3
    private val DISCONNECT_BLUETOOTH = 4
    private val READ_USER_ID_AND_VERSION_DATA = 5
    private val WRITE_NEW_USER = 6
    private val READ_LAST_DATA = 7
    private val CLEAR_LAST_DATA = 8
    private val READ_DEVICE_TIME = 12
    private val WRITE_DEVICE_TIME = 13
    private val SERIAL_NUMBER = 15
    /**
     * Sub-command codes sent at index 5 after SERIAL_NUMBER, and read back from index 5 of the
     * reply.
     */
    private val SUB_CMD_READ_SERIAL_NUMBER = 0
    private val SUB_CMD_WRITE_SERIAL_NUMBER = 1
    private val READ_BEST_VALUE = 16
    private val WRITE_BEST_VALUE = 17
    private val CHECK_MODE = 18
    private val WAVEFORM_MODE_START_MEASUREMENT = 19
    private val WAVEFORM_MODE_READ_WAVEFORM = 20
    private val WAVEFORM_MODE_RESWEVED_1 = 21
    private val WAVEFORM_MODE_RESWEVED_2 = 22

    /**
     * Callbacks are invoked only from solveDataResult, at most one per reply. A reply that fails
     * the length or checksum check, or whose code has no branch, triggers no callback at all.
     */
    interface OnDataResponseListener {
        /**
         * 操作结果:查询历史记录
         * @param dRecord    查询结果
         */
        fun onResponsePFMReadHistory(dRecord: DRecordPFM?)

        /**
         * 操作结果:清空历史数据
         */
        fun onResponsePFMClearAllHistory(isSuccess:Boolean)

        /**
         * 回复 设备断开蓝牙
         */
        fun onResponseDisconnect(isSuccess:Boolean)

        /**
         * 操作结果:获取用户id和版本信息
         */
        fun onResponsePFMReadUserIdAndVersionData(userIdAndVersionData: UserIdAndVersionData)

        /**
         * 操作结果:写入新用户
         */
        fun onResponsePFMWriteNewUser(isSuccess: Boolean)

        /**
         * 操作结果:读取上一次历史记录
         * @param dRecord    查询结果 出错时返回null
         */
        fun onResponsePFMReadLastData(dRecord: DRecordPFM?)

        /**
         * 操作结果:删除上一次历史记录
         */
        fun onResponsePFMClearLastData(isSuccess: Boolean)

        /**
         * 操作结果:读设备时间
         * @param deviceTime    设备时间 出错时返回null
         */
        fun onResponsePFMReadDeviceTime(deviceTime: DeviceTime?)

        /**
         * 操作结果:写入设备时间
         * @param isSuccess    写入结果
         */
        fun onResponsePFMWriteDeviceTime(isSuccess: Boolean)

        /**
         * 操作结果:获取serialNumber
         * @param serialNumber    serialNumber
         */
        fun onResponsePFMReadSerialNumber(serialNumber: String?)

        /**
         * 操作结果:获取bestValue
         * @param bestValue bestValue
         * @param highValue highValue
         */
        fun onResponsePFMReadBestValue(bestValue: Int, highValue: Int)

        /**
         * 操作结果:写入bestValue
         * @param isSuccess 写入结果
         */
        fun onResponsePFMWriteBestValue(isSuccess: Boolean)

        /**
         * 操作结果:检测模式
         * @param mode          ModeValue
         */
        fun onResponsePFMCheckMode(mode: Int, data: Int)

        /**
         * 操作结果:开始检测
         * @param isDeviceReady  设备是否就绪
         */
        fun onResponsePFMStartMeasurement(isDeviceReady: Boolean)

        /**
         * 操作结果:读取波形
         * @param pfmWaveForm  波形结果
         */
        fun onResponsePFMReadWaveform(pfmWaveForm: PFMWaveForm)
    }

    /**
     * Written by every frame builder and read only when a 6-byte status reply arrives. It stays
     * null until the first builder call, so a status reply before any build matches no branch.
     */
    private var currentCommand: Int? = null
    fun setOnDataResponseListener(listener: OnDataResponseListener) {
        onDataResponseListener = listener
    }
    /**
     * Starts as the constructor argument and can be replaced by the setter. Every call site uses a
     * safe call, so with no listener the decoded replies are simply dropped.
     */
    private var onDataResponseListener: OnDataResponseListener? = listener

    companion object {
        /**
         * 获取PFMProtocol实例
         * @param sdkid 您的sdkid
         * @param listener [OnDataResponseListener] 蓝牙数据回调最后一步接口
         * @return [PFMProtocol]实例,如果sdkid不支持返回null
         */
        fun getInstance(
            sdkid: String,
            listener: OnDataResponseListener? = null
        ): PFMProtocol? {
            // Only a result of exactly 4 from CheckSDK.checkSDKId yields an instance; any other
            // result returns null, so callers must handle null.
            return if (CheckSDK.checkSDKId(sdkid) == 4)
                PFMProtocol(listener)
            else
                null
        }
    }

    /**
     * 读取所有历史
     */
    fun readAllHistoryData(selectUser: Long = 0x01): ByteArray {
        currentCommand = READ_ALL_HISTORY_DATA
        val reserved = byteArrayOfInts(0, 0, 0, 0, 0, 0)
        // The length byte 0x09 counts the bytes from the command to the checksum: 1 command, 6
        // reserved, 1 user and 1 checksum, for 13 bytes in all. The checksum is the sum of every
        // earlier byte. The reserved zeros add nothing, so with selectUser 1 it is 77+255+0+9+0+1
        // = 342.
        val CS = (0x4D + 0xFF + 0x00 + 0x09 + READ_ALL_HISTORY_DATA + selectUser)
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x09, READ_ALL_HISTORY_DATA.toLong()) + reserved +
                byteArrayOfInts(selectUser, CS)
    }

    /**
     * 清空所有历史数据
     */
    fun clearAllHistoryData(selectUser: Long = 0x01): ByteArray {
        currentCommand = CLEAR_ALL_HISTORY_DATA

        // Frame of 7 bytes: header, length 3 (command, user, checksum), command 3, selectUser,
        // checksum. Its reply is a 6-byte status frame handled through currentCommand.
        val CS = (0x4D + 0xFF + 0x00 + 0x03 + CLEAR_ALL_HISTORY_DATA + selectUser)
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x03, CLEAR_ALL_HISTORY_DATA.toLong(), selectUser, CS
        )
    }

    /**
     * 设备断开蓝牙
     */
    fun disconnectBluetooth(): ByteArray {
        currentCommand = DISCONNECT_BLUETOOTH

        // Here the sum is 77+255+0+2+4 = 338, which is larger than a byte. The full Long sum goes
        // to byteArrayOfInts; only writeNewUser masks its checksum with 0xff itself.
        val CS = (0x4D + 0xFF + 0x00 + 0x02 + DISCONNECT_BLUETOOTH).toLong()
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, DISCONNECT_BLUETOOTH.toLong(), CS
        )
    }

    /**
     * 获取用户id和版本信息
     */
    fun readUserIdAndVersionData(): ByteArray {
        currentCommand = READ_USER_ID_AND_VERSION_DATA

        // Fixed 6-byte frame with no payload; its reply is a longer frame dispatched on command
        // code 5 at index 4.
        val CS = (0x4D + 0xFF + 0x00 + 0x02 + READ_USER_ID_AND_VERSION_DATA).toLong()
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x02, READ_USER_ID_AND_VERSION_DATA.toLong(), CS
        )
    }

    /**
     * 写入新用户
     *
     * @param age 岁数
     * @param id 用户id
     */
    fun writeNewUser(
        selectUser: Long = 0x01,
        id: String = "b1001",
        age: Long = 0x14
    ): ByteArray {
        currentCommand = WRITE_NEW_USER

        //补全20位数字
        var _id = id
        // Pads the id with '0' up to 20 characters, e.g. "b1001" gets 15 zeros. An id longer than
        // 20 gets no padding, and only its first 20 characters are read below.
        for (i in 0 until 20 - id.length) {
            _id += "0"
        }

        // Each of the 20 characters is turned into one payload value by charToLong and also added
        // into the checksum.
        val id1 = charToLong(_id[0])
        val id2 = charToLong(_id[1])
        val id3 = charToLong(_id[2])
        val id4 = charToLong(_id[3])
        val id5 = charToLong(_id[4])
        val id6 = charToLong(_id[5])
        val id7 = charToLong(_id[6])
        val id8 = charToLong(_id[7])
        val id9 = charToLong(_id[8])
        val id10 = charToLong(_id[9])
        val id11 = charToLong(_id[10])
        val id12 = charToLong(_id[11])
        val id13 = charToLong(_id[12])
        val id14 = charToLong(_id[13])
        val id15 = charToLong(_id[14])
        val id16 = charToLong(_id[15])
        val id17 = charToLong(_id[16])
        val id18 = charToLong(_id[17])
        val id19 = charToLong(_id[18])
        val id20 = charToLong(_id[19])

        // The frame is 28 bytes: header, length 0x18 (24), command, user, 20 id values, age,
        // checksum. Here the sum is masked to its low byte before it is sent.
        val CS =
            (0x4D + 0xFF + 0x00 + 0x18 + WRITE_NEW_USER + selectUser + id1 + id2 + id3 + id4 + id5 + id6 + id7 + id8 + id9
                    + id10 + id11 + id12 + id13 + id14 + id15 + id16 + id17 + id18 + id19 + id20 + age) and 0xff
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x18, WRITE_NEW_USER.toLong(), selectUser, id1, id2, id3, id4, id5, id6, id7, id8, id9
                    , id10, id11, id12, id13, id14, id15, id16, id17, id18, id19, id20, age, CS
        )
    }

    /**
     * 读取上一次历史记录
     */
    fun readLastData(): ByteArray {
        currentCommand = READ_LAST_DATA

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + READ_LAST_DATA).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, READ_LAST_DATA.toLong(), CS)
    }

    /**
     * 删除上一次历史记录
     */
    fun clearLastData(): ByteArray {
        currentCommand = CLEAR_LAST_DATA

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + CLEAR_LAST_DATA).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, CLEAR_LAST_DATA.toLong(), CS)
    }

    /**
     * 读设备时间
     */
    fun readDeviceTime(): ByteArray {
        currentCommand = READ_DEVICE_TIME

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + READ_DEVICE_TIME).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, READ_DEVICE_TIME.toLong(), CS)
    }

    /**
     * 写入设备时间
     */
    @SuppressLint("SimpleDateFormat")
    fun writeDeviceTime(): ByteArray {
        currentCommand = WRITE_DEVICE_TIME

        // Uses the phone's current local time in the default time zone. The formatted text is
        // split back into fields, so the string pattern and the split indices must stay in step.
        val nowDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val dateTime = nowDate.split(" ")

        // Year goes out as an offset from 2000, so the device gets a two-digit year; every field
        // is masked to one byte. The frame is 12 bytes with length 8.
        val year = (dateTime[0].split("-")[0].toLong() - 2000) and 0xff
        val month = dateTime[0].split("-")[1].toLong() and 0xff
        val day = dateTime[0].split("-")[2].toLong() and 0xff
        val hour = dateTime[1].split(":")[0].toLong() and 0xff
        val minute = dateTime[1].split(":")[1].toLong() and 0xff
        val second = dateTime[1].split(":")[2].toLong() and 0xff
        val CS =
            (0x4D + 0xFF + 0x00 + 0x08 + WRITE_DEVICE_TIME + year + month + day + hour + minute + second)
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x08, WRITE_DEVICE_TIME.toLong(), year, month, day, hour, minute, second, CS
        )
    }

    /**
     * 读serialNumber
     */
    fun readSerialNumber(): ByteArray {
        currentCommand = SERIAL_NUMBER

        // The sub-command byte is part of the payload: length 3 covers command, sub-command and
        // checksum, and the sub-command is included in the sum.
        val CS = (0x4D + 0xFF + 0x00 + 0x03 + SERIAL_NUMBER + SUB_CMD_READ_SERIAL_NUMBER).toLong()
        return byteArrayOfInts(
            0x4D, 0xFF, 0x00, 0x03, SERIAL_NUMBER.toLong(), SUB_CMD_READ_SERIAL_NUMBER.toLong(), CS
        )
    }

    /**
     * 读bestValue
     */
    fun readBestValue(): ByteArray {
        currentCommand = READ_BEST_VALUE

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + READ_BEST_VALUE).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, READ_BEST_VALUE.toLong(), CS)
    }

    /**
     * 写bestValue
     */
    fun writeBestValue(bestValue: Int = 500): ByteArray {
        currentCommand = WRITE_BEST_VALUE
        // Splits the value into two bytes through a 4-digit hex string. For 500: "1f4" is padded
        // to "01f4", giving high 0x01 and low 0xF4 (244). The low byte is sent first, the same
        // order readBestValue decodes.
        var hex = bestValue.toString(16)
        while (hex.length < 4) {
            hex = "0$hex"
        }
        val high = ("" + hex[0] + hex[1]).toLong(16)
        val low = ("" + hex[2] + hex[3]).toLong(16)
        val CS = 0x4D + 0xFF + 0x00 + 0x04 + WRITE_BEST_VALUE + low + high
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x04, WRITE_BEST_VALUE.toLong(), low, high, CS)
    }

    /**
     * 检测模式
     */
    fun checkMode(): ByteArray {
        // Its reply carries the mode at index 5 and a second value at index 6, decoded in the
        // CHECK_MODE branch.
        currentCommand = CHECK_MODE

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + CHECK_MODE).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, CHECK_MODE.toLong(), CS)
    }

    /**
     * 开始检测
     */
    fun startMeasurement(): ByteArray {
        // The reply's index 5 is compared with 0x81 to report whether the device is ready.
        currentCommand = WAVEFORM_MODE_START_MEASUREMENT

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + WAVEFORM_MODE_START_MEASUREMENT).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, WAVEFORM_MODE_START_MEASUREMENT.toLong(), CS)
    }

    /**
     * 读取波形
     */
    fun readWaveform(): ByteArray {
        // The reply is variable-length: samples up to a 0xFF 0xFF marker, then a fixed block of
        // results.
        currentCommand = WAVEFORM_MODE_READ_WAVEFORM

        val CS = (0x4D + 0xFF + 0x00 + 0x02 + WAVEFORM_MODE_READ_WAVEFORM).toLong()
        return byteArrayOfInts(0x4D, 0xFF, 0x00, 0x02, WAVEFORM_MODE_READ_WAVEFORM.toLong(), CS)
    }

    /**
     * 最后一步，总的结果解析,支持字符串输入
     */
    fun solveDataResult(data: String) {
        // Converts the text with stringToByteList and runs the same checks and decoding as the
        // list overload.
        solveDataResult(stringToByteList(data))
    }

    /**
     * 最后一步，总的结果解析
     */
    fun solveDataResult(data: List<Byte>) {
        //校验长度
        if (data.size < 6)
            // Six bytes is the shortest valid frame: 4 header bytes, one code and one checksum.
            return
        // The length byte pair at 2–3 must equal the total size minus the 4 header bytes. A 6-byte
        // reply must carry length 2, and a 63-byte reply 59.
        if (!(data.size == highPlusLowToInt(arrayOf(data[2], data[3])) + 4))
            return
        //校验校验和
        if (!checkCS(data))
            // checkCS runs on the whole frame after the length matches. Any mismatch drops the
            // reply silently with no callback.
            return
        // A 6-byte reply carries a status byte at index 4 instead of a command code, so it can
        // only be matched to the last command built here. A reply is accepted only when that byte
        // is 0x81; to a last-data read, 0x92 is the error reply, reported as null. This works only
        // with one command outstanding at a time, and only if the builder ran before its reply
        // arrives.
        if (data.size == 6) { // 通用
            // Only these commands expect a status-only reply. A 6-byte reply while another command
            // is pending, such as READ_DEVICE_TIME, is ignored.
            when (currentCommand) {
                CLEAR_ALL_HISTORY_DATA -> onDataResponseListener?.onResponsePFMClearAllHistory(data[4].toInt() and 0xff == 0x81)
                DISCONNECT_BLUETOOTH -> onDataResponseListener?.onResponseDisconnect(data[4].toInt() and 0xff == 0x81)
                WRITE_NEW_USER -> onDataResponseListener?.onResponsePFMWriteNewUser(data[4].toInt() and 0xff == 0x81)
                CLEAR_LAST_DATA -> onDataResponseListener?.onResponsePFMClearLastData(data[4].toInt() and 0xff == 0x81)
                WRITE_DEVICE_TIME -> onDataResponseListener?.onResponsePFMWriteDeviceTime(data[4].toInt() and 0xff == 0x81)
                WRITE_BEST_VALUE -> onDataResponseListener?.onResponsePFMWriteBestValue(data[4].toInt() and 0xff == 0x81)
                // For a pending last-data read only 0x92 is acted on, reporting null. Any other
                // status byte produces no callback.
                READ_LAST_DATA -> if (data[4].toInt() and 0xff == 0x92) onDataResponseListener?.onResponsePFMReadLastData(null)
            }
        } else {
            // This branch is reached only when size is not 6, and the guard above makes it at
            // least 6. So the frame has at least 7 bytes, and index 5 can be read here without
            // further checks.
            when (data[4].toInt() and 0xff) {
                READ_ALL_HISTORY_DATA -> {
                    // Indices 5–9 hold the summary passed to DRecordPFM. The byte at 5 and the
                    // pair at 6–7 are passed in wire order, and bytes 8 and 9 follow.
                    if (data.size < 10) return
                    val mData: MutableList<MData> = ArrayList()
                    // Records start at index 42 and repeat every 10 bytes, each using 9 of them.
                    // With 63 bytes the loop visits 42 and 52 and gives two records. The break
                    // drops a trailing record shorter than 9 bytes, and bytes 10–41 are not read.
                    for (i in 42 until 42 + data.size - 42 - 1 step 10) {
                        if (i + 8 >= data.size) break
                        mData.add(
                            MData(
                                2000 + data[i].toInt(),
                                data[i + 1].toInt() and 0xff,
                                data[i + 2].toInt() and 0xff,
                                data[i + 3].toInt() and 0xff,
                                data[i + 4].toInt() and 0xff,
                                highPlusLowToInt(arrayOf(data[i + 6], data[i + 5])),
                                highPlusLowToInt(arrayOf(data[i + 8], data[i + 7]))
                            )
                        )
                    }
                    // The summary uses the same layout as the READ_LAST_DATA reply, so both
                    // callbacks get a DRecordPFM built the same way.
                    val dRecord = DRecordPFM(
                        data[5].toInt() and 0xff, highPlusLowToInt(arrayOf(data[6], data[7])),
                        data[8].toInt() and 0xff, data[9].toInt() and 0xff,
                        mData
                    )
                    // Called even when no record fitted, with an empty list.
                    onDataResponseListener?.onResponsePFMReadHistory(dRecord)
                }
                READ_USER_ID_AND_VERSION_DATA -> {
                    // Needs 62 bytes. The layout is: 20-byte text at 6–25; byte 26; 20-byte text
                    // at 27–46; byte 47; 3-byte text at 48–50; year offset from 2000 and three
                    // bytes at 51–54; a pair at 55–56 in wire order; byte 57 divided by 10 (25
                    // gives 2.5); the version suffix from 58–59; a display text chosen by byte 60
                    // being zero; and byte 61.
                    if (data.size < 62) return
                    val userIdAndVersionData =
                        UserIdAndVersionData(
                            data[5].toInt() and 0xff,
                            String(
                                byteArrayOf(
                                    data[6], data[7], data[8], data[9], data[10], data[11], data[12], data[13],
                                    data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21],
                                    data[22], data[23], data[24], data[25]
                                ), Charsets.UTF_8
                            ),
                            data[26].toInt() and 0xff,
                            String(
                                byteArrayOf(
                                    data[27], data[28], data[29], data[30], data[31], data[32], data[33], data[34],
                                    data[35], data[36], data[37], data[38], data[39], data[40], data[41], data[42],
                                    data[43], data[44], data[45], data[46]
                                ), Charsets.UTF_8
                            ),
                            data[47].toInt() and 0xff,
                            String(byteArrayOf(data[48], data[49], data[50]), Charsets.UTF_8),
                            2000 + (data[51].toInt() and 0xff),
                            (data[52].toInt() and 0xff),
                            (data[53].toInt() and 0xff),
                            (data[54].toInt() and 0xff),
                            highPlusLowToInt(arrayOf(data[55], data[56])),
                            (data[57].toInt() and 0xff).toFloat() / 10f,
                            "V1.0." + highPlusLowToInt(arrayOf(data[58], data[59])),
                            if (data[60].toInt() and 0xff == 0) "Don\u2019t Display" else "",
                            data[61].toInt() and 0xff
                        )
                    // The texts are decoded as UTF-8 with their full fixed width, so any padding
                    // bytes the device sends stay in the strings.
                    onDataResponseListener?.onResponsePFMReadUserIdAndVersionData(userIdAndVersionData)

                }
                READ_LAST_DATA -> {
                    if (data[4].toInt() and 0xff == 0x92) {
                        onDataResponseListener?.onResponsePFMReadLastData(null)
                    } else {
                        // The single record sits at 12–20 with the same byte layout as one history
                        // record. Here the year byte is masked before 2000 is added.
                        if (data.size < 21) return
                        val mData: MutableList<MData> = ArrayList()
                        // Each 16-bit field passes its later byte first, matching the order
                        // writeBestValue uses when sending low before high.
                        mData.add(
                            MData(
                                2000 + (data[12].toInt() and 0xff),
                                data[13].toInt() and 0xff,
                                data[14].toInt() and 0xff,
                                data[15].toInt() and 0xff,
                                data[16].toInt() and 0xff,
                                highPlusLowToInt(arrayOf(data[18], data[17])),
                                highPlusLowToInt(arrayOf(data[20], data[19])),
                            )
                        )
                        val dRecord = DRecordPFM(
                            data[5].toInt() and 0xff, highPlusLowToInt(arrayOf(data[6], data[7])),
                            data[8].toInt() and 0xff, data[9].toInt() and 0xff,
                            mData
                        )
                        onDataResponseListener?.onResponsePFMReadLastData(dRecord)
                    }
                }
                READ_DEVICE_TIME -> {
                    // A zero at index 5 reports null. Any nonzero value gives a DeviceTime whose
                    // flag is true only when that byte is exactly 1.
                    if (data[5].toInt() and 0xff == 0) {
                        onDataResponseListener?.onResponsePFMReadDeviceTime(null)
                    } else {
                        // Fields 6–11 are passed as raw bytes; the year is not shifted by 2000
                        // here, unlike writeDeviceTime's offset.
                        if (data.size < 12) return
                        val deviceTime = DeviceTime(
                            data[5].toInt() and 0xff == 1,
                            data[6].toInt() and 0xff,
                            data[7].toInt() and 0xff,
                            data[8].toInt() and 0xff,
                            data[9].toInt() and 0xff,
                            data[10].toInt() and 0xff,
                            data[11].toInt() and 0xff
                        )
                        onDataResponseListener?.onResponsePFMReadDeviceTime(deviceTime)
                    }
                }
                SERIAL_NUMBER -> {
                    // Index 5 echoes the sub-command sent by readSerialNumber; only the read case
                    // produces a callback.
                    if (data[5].toInt() and 0xff == SUB_CMD_READ_SERIAL_NUMBER) { // read serial number
                        // The serial number is the 20 bytes at 6–25, decoded as UTF-8 with no
                        // trimming.
                        if (data.size < 26) return
                        val serialNumber = String(
                            byteArrayOf(
                                data[6], data[7], data[8], data[9], data[10], data[11], data[12], data[13],
                                data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21],
                                data[22], data[23], data[24], data[25]
                            ), Charsets.UTF_8
                        )
                        onDataResponseListener?.onResponsePFMReadSerialNumber(serialNumber)
                    } else if (data[5].toInt() and 0xff == SUB_CMD_WRITE_SERIAL_NUMBER) {
                    }
                }
                READ_BEST_VALUE -> {
                    if (data.size < 9) return
                    // The pairs 5–6 and 7–8 are each passed later byte first. So the frame
                    // writeBestValue sends for 500 (0xF4, 0x01) would read back as 500.
                    val bestValue = highPlusLowToInt(arrayOf(data[6], data[5]))
                    val highValue = highPlusLowToInt(arrayOf(data[8], data[7]))
                    onDataResponseListener?.onResponsePFMReadBestValue(bestValue, highValue)
                }
                CHECK_MODE -> {
                    // Mode comes from index 5 and the second value from index 6.
                    if (data.size < 7) return
                    val mode = data[5].toInt() and 0xff
                    val bestDiaValue = data[6].toInt() and 0xff
                    onDataResponseListener?.onResponsePFMCheckMode(mode, bestDiaValue)
                }
                WAVEFORM_MODE_START_MEASUREMENT -> {
                    // Needs no length check, because this branch always has at least 7 bytes. Any
                    // value other than 0x81 reports not ready.
                    val deviceReady = data[5].toInt() and 0xff == 0x81
                    onDataResponseListener?.onResponsePFMStartMeasurement(deviceReady)
                }
                WAVEFORM_MODE_READ_WAVEFORM -> {
                    val mData: MutableList<Int> = ArrayList()
                    var mDataEnd = 0
                    // Samples are byte pairs from index 5, each decoded later byte first. A pair
                    // of two 0xFF bytes ends the list and is not itself a sample.
                    for (i in 5 until data.size step 2) {
                        if (i + 1 >= data.size) break
                        //波形循环结束
                        if (data[i].toInt() and 0xff == 0xFF && data[i + 1].toInt() and 0xff == 0xFF) {
                            // mDataEnd points at the second 0xFF, and the result block is the 12
                            // bytes after it. For example, a marker at 9–10 gives two samples
                            // (5–6, 7–8) and mDataEnd 10, so the result bytes are 11–22 and the
                            // frame needs more than 22 bytes.
                            mDataEnd = i + 1
                            break
                        }
                        mData.add(
                            highPlusLowToInt(arrayOf(data[i + 1], data[i]))
                        )
                    }
                    // Drops the whole reply, samples included, when the 12 result bytes do not all
                    // fit after the marker.
                    if (mDataEnd + 12 >= data.size) return
                    // The first three result fields are 16-bit pairs, later byte first; the last
                    // six are single unsigned bytes.
                    val mResult =
                        MResult(
                            highPlusLowToInt(arrayOf(data[mDataEnd + 2], data[mDataEnd + 1])),
                            highPlusLowToInt(arrayOf(data[mDataEnd + 4], data[mDataEnd + 3])),
                            highPlusLowToInt(arrayOf(data[mDataEnd + 6], data[mDataEnd + 5])),
                            data[mDataEnd + 7].toInt() and 0xff,
                            data[mDataEnd + 8].toInt() and 0xff,
                            data[mDataEnd + 9].toInt() and 0xff,
                            data[mDataEnd + 10].toInt() and 0xff,
                            data[mDataEnd + 11].toInt() and 0xff,
                            data[mDataEnd + 12].toInt() and 0xff,
                        )
                    // Samples and results are delivered together in one callback, only after both
                    // are fully parsed.
                    val pfmWaveForm = PFMWaveForm(mData, mResult)
                    onDataResponseListener?.onResponsePFMReadWaveform(pfmWaveForm)

                }
            }
        }
    }

}
