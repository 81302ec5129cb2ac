package com.evtalia.nordic_sdk.bluetooth.data

/**
 * 設備列舉
 */
enum class DeviceType {
    /**
     * ALL, MLC_ALL and WAG_ALL name device groups, not single device models.
     */
    ALL, //全部
    MLC_ALL, //MLC-全部
    MLC_BPM3G, //MLC-血壓計3G系列
    MLC_BPM4G, //MLC-血壓計4G系列
    MLC_BPM5G, //MLC-血壓計5G系列

    MLC_Thermo, //MLC-額溫槍
    MLC_SPO2, //MLC-脈搏血氧機
    MLC_PF2, //MLC-峯流速計
    MLC_WS, //MLC-體重體脂計
    MLC_BGM, //MLC-血糖機
    MLC_WBP, //MLC-手腕式血壓計

    WAG_ALL, //WAG-全部
    WAG_BPM4G  //WAG-血壓計4G系列
}
