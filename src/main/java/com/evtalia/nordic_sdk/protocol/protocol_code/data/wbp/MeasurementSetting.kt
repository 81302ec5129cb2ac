package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

//intervalTime 4*3
//excludeAverage 4*3 剔除异常数据的平均数
//swAfib     0：off; 1：on (4*3)
data class MeasurementSetting(
    var measurement_times:Int = 3, //wbp1.0协议中代表measurementTimes 2. measurement -> 1
    var rest_time:Int = 0, //休眠？待机？状态时间
    var interval_time_seconds:Int? = 15, //this is measureInterval
    var exclude_average:Int = 0,
    var sw_afib:Int,
)
