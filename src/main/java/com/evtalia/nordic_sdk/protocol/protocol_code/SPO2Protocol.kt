/*
 * Builds command bytes for reading and writing SpO2 and pulse-rate limits, and parses device reply
 * bytes into Spo2Data or Spo2Limit objects passed to a listener. Instances come only from
 * getInstance, which checks the SDK id first. Each command builder stores its command code in
 * currentCommand before returning the bytes. Replies go through solveDataResult, which picks a
 * parser by the first byte and ignores unknown codes.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Limit

/**
 * The private constructor means getInstance is the only way to get an instance.
 */
class SPO2Protocol private constructor(dataResponseListener: OnDataResponseListener? = null) {
    val TAG = "SPO2Protocol"

    //读血氧阀值
    val READ_SPO2_AND_PULSE_RATE_DATA_LIMIT = 0x01
    //设置血氧阀值
    val WRITE_SPO2_AND_PULSE_RATE_DATA_LIMIT = 0x02
    //血氧脉率范围图形返回
    val GRAPHIC_DATA = 0x80
    //血氧和脉率数据返回
    val SPO2_AND_PULSE_RATE_DATA = 0x81
    //血氧阀值
    val SPO2_AND_PULSE_RATE_DATA_LIMIT = 0x82

    interface OnDataResponseListener {
        fun onResponseSpo2Data(spo2Data: Spo2Data)
        fun onResponseSpo2Limit(spo2Limit: Spo2Limit?)
    }

    private var onDataResponseListener: OnDataResponseListener? = dataResponseListener

    fun setOnDataResponseListener(onDataResponseListener: OnDataResponseListener) {
        this.onDataResponseListener = onDataResponseListener
    }

    //当前发送的命令
    private var currentCommand: Int? = null

    fun readSpo2Limit(): ByteArray {
        currentCommand = READ_SPO2_AND_PULSE_RATE_DATA_LIMIT
        return Method.byteArrayOfInts(READ_SPO2_AND_PULSE_RATE_DATA_LIMIT.toLong())
    }

    /**
     * 设置血氧状态数据上下限
     */
    fun writeSpo2Limit(spo2UpperLimit: Int, spo2LowerLimit: Int, pulUpperLimit: Int, pulLowerLimit: Int):ByteArray{
        currentCommand = WRITE_SPO2_AND_PULSE_RATE_DATA_LIMIT
        // The command code comes first, then the limits in argument order: SpO2 upper, SpO2 lower,
        // pulse upper, pulse lower.
        return Method.byteArrayOfInts(
            WRITE_SPO2_AND_PULSE_RATE_DATA_LIMIT.toLong(),
            spo2UpperLimit.toLong(),
            spo2LowerLimit.toLong(),
            pulUpperLimit.toLong(),
            pulLowerLimit.toLong()
        )
    }

    companion object {
        /**
         * 获取实例对象
         */
        fun getInstance(sdkid : String,dataResponseListener: OnDataResponseListener?=null): SPO2Protocol? {
            // Only a check result of exactly 2 yields an instance; any other result returns null.
            return if( CheckSDK.checkSDKId(sdkid) == 2){
                SPO2Protocol(dataResponseListener)
            }else{
                null
            }

        }
    }




    fun solveDataResult(data: String) {
        // Converts the string to bytes and then uses the same dispatch as the byte-list overload.
        solveDataResult(Method.stringToByteList(data))
    }

    fun solveDataResult(data: List<Byte>) {
        // Masking makes the byte unsigned, so 0x81 compares as 129 rather than -127.
        val cmd = data[0].toInt() and 0xFF
        //血氧和脉率范围
        if (cmd == GRAPHIC_DATA) {
            val points = mutableListOf<Int>()
            var error = 0
            // A graphic frame needs at least 11 bytes. Each 0x7F point still goes into the list
            // but adds one to error, so two such points give error 2.
            for (i in 1..10) {
                if (data[i].toInt() and 0xFF == 0x7F) error += 1
                points.add(data[i].toInt() and 0xFF)
            }
            val spo2Data = Spo2Data(
                null, null, null, points, error
            )
            onDataResponseListener?.onResponseSpo2Data(spo2Data)
        } else if (cmd == SPO2_AND_PULSE_RATE_DATA) {
            // Error ranges from 0 to 3. It rises by one for each of: SpO2 equal to 0x7F, pulse
            // equal to 0xFF, and a zero third byte.
            var error = 0
            if (data[1].toInt() and 0xFF == 0x7F) error += 1
            if (data[2].toInt() and 0xFF == 0xFF) error += 1
            if (data[3].toInt() and 0xFF == 0) error += 1
            val bean = Spo2Data(
                data[1].toInt() and 0xFF,
                data[2].toInt() and 0xFF,
                data[3].toInt() and 0xFF,
                null,
                error
            )
            onDataResponseListener?.onResponseSpo2Data(bean)
        } else if (cmd == SPO2_AND_PULSE_RATE_DATA_LIMIT) {
            // A limit frame needs 5 bytes, in the same field order that writeSpo2Limit sends.
            val bean = Spo2Limit(
                data[1].toInt() and 0xFF,
                data[2].toInt() and 0xFF,
                data[3].toInt() and 0xFF,
                data[4].toInt() and 0xFF
            )
            onDataResponseListener?.onResponseSpo2Limit(bean)
        }
    }
}
