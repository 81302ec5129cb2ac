package com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp

//0:sitting 1：supin
data class UserIDAndVersionData(
    var current_user_no:Int, //当前用户
    var user_id:String, //4字节字符串
    var fw_name:String, //硬件名称
    var fw_date:String, //硬件生产日期
    var max_user:Int, //最大支持用户数
    var max_memory:Int, //最大支持存储多少条数据
    var diagnostic_mode_afib:Boolean,
    var usual_mode_afib:Boolean,
    var nocturnal_mode:Boolean,
    var bp_type:String, //配置资料需要 0 Wrist 1 上腕 其他wbp1.0暂未定义
    var device_batt:Float, //0.8 0.6 0.4 0.2 0.0
    var p_id:String,
    var offset_year:Int,
    var current_mode:Int, //current user status
)
