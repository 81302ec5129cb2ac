package com.evtalia.nordic_sdk.bluetooth.data

/**
 * 藍芽連接狀態
 */
enum class ConnectState {
    StartScan,//開始搜索
    StopScan,//停止搜索
    ScanFinished,//搜索完成
    Connected, //藍芽設備已連接
    DeviceReady,//藍芽服務已準備好
    Disconnect, // 藍芽設備已斷開
    ConnectFailed,//連接失敗
    Bonded,//設備已配對藍芽
    BondNone,//沒有配對藍芽
    Bonding,//配對中
    /**
     * Kept apart from ConnectFailed because 133 is Android's generic GATT error status.
     */
    ERROR_133      //藍芽連接報133的錯誤
}
