/*
 * Puts the BPM, thermo, SPO2, PFM and WBP protocol handlers behind one object, which callers can
 * get only through getInstance after an SDK id check. Commands flow outward: each public read,
 * write or clear method asks the matching handler for command bytes and returns them to the
 * caller. Replies flow inward: solveDataResult picks a handler from the first one or two bytes of
 * a packet, records the chosen family in protocolDeviceType, and hands the packet over. The
 * handlers report their results back through the listener interfaces this class implements. Each
 * of those callbacks is either forwarded to the single OnDataResponseListener, sometimes under a
 * new name, or dropped.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.CheckSDK
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.CurrentAndMData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DRecordBPM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.User
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.VersionData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.DRecordPFM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.PFMWaveForm
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.UserIdAndVersionData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Limit
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.CalibrateParameter
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.ThermoMeasureData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordDiagnostic
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordNocturnal
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsual
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsualEach
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MeasurementSetting
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.NocturnalInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.UserIDAndVersionData

/**
 * The constructor is private, so getInstance is the only way to create an instance. This object is
 * also the callback target for all five handlers it creates.
 */
class BaseProtocol private constructor(deviceType:String, listener: OnDataResponseListener? = null) : BPMProtocol.OnDataResponseListener, PFMProtocol.OnDataResponseListener, SPO2Protocol.OnDataResponseListener, ThermoProtocol.OnDataResponseListener, WBPProtocol.OnDataResponseListener {
    /**
     * These are the codes that solveDataResult compares with the second byte of an 'M' packet. As
     * ASCII, '1' is 49, ':' is 58, ';' is 59, 'A' is 65, 'O' is 79 and 'Q' is 81. They are plain
     * Int properties, not constants, so the when below matches them by equality.
     */
    val BPM3G = '1'.toInt()
    val BPM4G = ':'.toInt()
    val BPM5G = ';'.toInt()
    val THERMO = 'A'.toInt()
    val PFM = 'O'.toInt()
    val WBP = 'Q'.toInt()

    companion object {
        val TAG = BaseProtocol::class.java.simpleName
        // Each call that passes the check builds a new instance rather than a shared one. It
        // returns an instance only when CheckSDK.checkSDKId gives 6 for sdkid, and null for any
        // other result, so callers must handle null. deviceType goes only to the BPM handler, and
        // listener becomes the first receiver of forwarded callbacks.
        fun getInstance(sdkid: String,deviceType:String, listener: OnDataResponseListener? = null): BaseProtocol? {
            when (CheckSDK.checkSDKId(sdkid)) {
                6 -> {
                    return BaseProtocol(deviceType, listener)
                }
                else -> {
                    return null
                }
            }
        }
    }
    /**
     * Holds the family of the most recent packet routed by solveDataResult. It stays null until
     * the first routed packet. It is left unchanged by 0x8D packets and by 'M' packets whose
     * second byte matches no known code.
     */
    var protocolDeviceType : ProtocolDeviceType? = null
    enum class ProtocolDeviceType {
        BPM3G, BPM4G, BPM5G, BT, SPO2, WS, PFM, WBP, BGM
    }

    /**--定义回调接口--*/
    private var onDataResponseListener: OnDataResponseListener? = listener
    /**
     * Replaces the receiver for all later forwarded callbacks. The initial listener may be null,
     * and since every forward uses ?., events are silently dropped until a listener is set.
     */
    fun setOnDataResponseListener(l: OnDataResponseListener) {
        onDataResponseListener = l
    }

    /**
     * Merges the handlers' callbacks into one interface for the host. Several are renamed on the
     * way; for example, onResponseBPMWriteUserId arrives here as onResponseBPMWriteUser. Some
     * handler callbacks have no counterpart here at all.
     */
    interface OnDataResponseListener{
        fun onResponseBPMReadHistory(dRecord: DRecordBPM?)
        fun onResponseBPMClearHistory(isSuccess: Boolean)
        fun onResponseBPMReadUserAndVersionData(user: User, versionData: VersionData)
        fun onResponseBPMWriteUser(isSuccess: Boolean)
        fun onResponseBPMReadDeviceInfo(deviceInfo: DeviceInfo)
        fun onResponseBPMWriteDeviceTime(isSuccess: Boolean)
        fun onResponseBPMReadSN(sn: String)

        fun onResponsePFMReadUserAndVersionData(userIdAndVersionData: UserIdAndVersionData)
        fun onResponsePFMReadHistory(dRecord: DRecordPFM?)
        fun onResponsePFMWriteDeviceTime(isSuccess: Boolean)
        fun onResponsePFMReadBestValue(bestValue: Int,highValue:Int)
        fun onResponsePFMWriteBestValue(isSuccess: Boolean)
        fun onResponsePFMClearHistory(isSuccess: Boolean)
        fun onResponsePFMWriteUser(isSuccess: Boolean)
        fun onResponsePFMReadSN(serialNumber: String?)

        fun onResponseSpo2Data(spo2Data: Spo2Data)
        fun onResponseThermoReadDeviceInfo(macAddress: String, workMode: Int, batteryVoltage: Float)
        fun onResponseThermoUploadMeasureData(thermoMeasureData: ThermoMeasureData)

        fun onResponseWBPReadUsualModeHistory(dRecordUsual: DRecordUsual)
        fun onResponseWBPReadDiagnosticModeHistory(dRecordDiagnostic: DRecordDiagnostic)
        fun onResponseWBPClearHistory(success: Boolean)
        fun onResponseWBPWriteDeviceTime(success: Boolean)
        fun onResponseWBPWriteUser(success: Boolean)
        fun onResponseWBPReadDeviceInfo(deviceInfo: com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceInfo)
        fun onResponseWBPReadUserAndVersionData(userIDAndVersionData: UserIDAndVersionData)
        fun onResponseWBPReadSN(sn: String)
        fun onResponseWBPNack(msg:String)

        /**
         * Receives command bytes pushed through the handlers' write callbacks. nextCommand
         * defaults to an empty string when the forwarding call supplies no label.
         */
        fun onWriteCommand(byteArray: ByteArray?, nextCommand: String = "")
    }
    /**
     * init fills in these handler references. They are public vars, and every wrapper below
     * dereferences them with !!, so a null here throws NullPointerException on the next call.
     */
    var bpmProtocol : BPMProtocol? = null
    var thermoProtocol: ThermoProtocol? = null
    var spO2Protocol: SPO2Protocol? = null
    var pfmProtocol: PFMProtocol? = null
    var wbpProtocol: WBPProtocol? = null

    /**
     * Each handler is given this object as its listener, so parsed results come back through the
     * overrides below before reaching onDataResponseListener. The string passed to each
     * getInstance is an opaque key used exactly as given.
     */
    init {
        bpmProtocol = BPMProtocol.getInstance("Vx^m4QUfEMmoRyzO",deviceType,this)
        thermoProtocol = ThermoProtocol.getInstance("dyt88zQJ&sZHBRy@",this)
        spO2Protocol = SPO2Protocol.getInstance("Zr4u7x!z%C*F-JaN",this)
        pfmProtocol = PFMProtocol.getInstance("z~CVbU2%b6CCJLW1",this)
        wbpProtocol = WBPProtocol.getInstance("DYL*TIgfplxOE-js",this)
    }
    /**
     * Like every wrapper below, this only returns the handler's command bytes and sends nothing
     * itself. The device's reply comes back later through solveDataResult and a listener callback.
     */
    fun readBPMHistoryOrCurrentDataAndSyncTiming(): ByteArray?{
        return bpmProtocol!!.readAllHistory()
    }
    fun writeBPMDeviceTime(): ByteArray{
        return bpmProtocol!!.writeDeviceTime()
    }
    fun clearBPMAllHistory(): ByteArray?{
        return bpmProtocol!!.clearAllHistory()
    }
    fun disconnectBPM(): ByteArray{
        return bpmProtocol!!.disconnect()
    }
    fun readBPMUserAndVersionData(): ByteArray{
        return bpmProtocol!!.readUserAndVersionData()
    }
    /**
     * id and age go to writeUserId unchanged. Unlike most wrappers here, the return type is
     * nullable.
     */
    fun writeBPMUserData(id:String, age:Int): ByteArray?{
        return bpmProtocol!!.writeUserId(id,age)
    }
    fun readBPMDeviceInfo(): ByteArray{
        return bpmProtocol!!.readDeviceInfo()
    }
    fun readBPMDeviceTime(): ByteArray{
        return bpmProtocol!!.readDeviceTime()
    }
    /**
     * Despite its general name, this asks only the BPM handler for a serial number read; the WBP
     * equivalent is readWBPSN.
     */
    fun readSN(): ByteArray{
        return bpmProtocol!!.readSerialNumber()
    }
    fun readPFMUserIdAndVersionData(): ByteArray{
        return pfmProtocol!!.readUserIdAndVersionData()
    }
    /**
     * selectUser defaults to 1 when omitted. clearPFMHistory below has no default, so its user
     * must always be given.
     */
    fun readPFMHistory(selectUser: Long = 0x01): ByteArray{
        return pfmProtocol!!.readAllHistoryData(selectUser)
    }
    fun readPFMBestValue(): ByteArray{
        return pfmProtocol!!.readBestValue()
    }
    fun readPFMDeviceTime(): ByteArray{
        return pfmProtocol!!.readDeviceTime()
    }
    fun writePFMDeviceTime(): ByteArray{
        return pfmProtocol!!.writeDeviceTime()
    }
    fun clearPFMHistory(selectUser: Long): ByteArray{
        return pfmProtocol!!.clearAllHistoryData(selectUser)
    }
    /**
     * Called with no argument, this asks the handler to write 500.
     */
    fun writePFMBestValue(bestValue: Int = 500): ByteArray{
        return pfmProtocol!!.writeBestValue(bestValue)
    }
    fun readWBPUsualModeHistory(): ByteArray{
        return wbpProtocol!!.readUsualModeHistory()
    }
    fun readWBPDiagnosticModeHistory(): ByteArray{
        return wbpProtocol!!.readDiagnosticModeHistory()
    }
    /**
     * Both mode flags default to true, so a bare call passes true, true to the handler.
     */
    fun clearWBPSelectedModeHistory(usual: Boolean = true,diagnostic: Boolean = true): ByteArray{
        return wbpProtocol!!.clearSelectedModeHistory(usual,diagnostic)
    }
    fun disconnectWBPBluetooth(): ByteArray{
        return wbpProtocol!!.disconnectBluetooth()
    }
    fun writeWBPDeviceTime(): ByteArray{
        return wbpProtocol!!.writeDeviceTime()
    }
    /**
     * Called with no argument, the id written is "b2002".
     */
    fun writeWBPNewUserID(id: String = "b2002"): ByteArray{
        return wbpProtocol!!.writeNewUserID(id)
    }
    fun readWBPDeviceIDAndInfo(): ByteArray{
        return wbpProtocol!!.readDeviceIDAndInfo()
    }
    fun readWBPDeviceTime(): ByteArray{
        return wbpProtocol!!.readDeviceTime()
    }
    fun readWBPUserIDAndVersionData(): ByteArray{
        return wbpProtocol!!.readUserIDAndVersionData()
    }
    fun readWBPSN(): ByteArray{
        return wbpProtocol!!.readSerialNumber()
    }

    /**
     * Converts the text with Method.stringToByteList, then follows the same routing path as the
     * List<Byte> overload.
     */
    fun solveDataResult(data: String) {
        return solveDataResult(Method.stringToByteList(data))
    }
    /**
     * Routes on the first byte, masked with 0xFF so that a signed Byte such as -115 compares as
     * 141 (0x8D); without the mask the 0x8D branch could never match. An empty list throws
     * IndexOutOfBoundsException at data[0]. An 'M' packet of length one throws at data[1].
     */
    fun solveDataResult(data: List<Byte>) {
        when(data[0].toInt() and 0xFF){
            'M'.toInt()->{
                // Example: the bytes 'M', ';' give 77 and then 59, which matches BPM5G, so the
                // type is recorded as BPM5G and the packet goes to the BPM handler. All three BPM
                // codes share one handler; only the recorded type differs. A second byte matching
                // none of the six codes falls through, and nothing happens.
                when(data[1].toInt() and 0xFF){
                    BPM3G->{
                        protocolDeviceType = ProtocolDeviceType.BPM3G
                        bpmProtocol!!.solveDataResult(data)
                    }
                    BPM4G->{
                        protocolDeviceType = ProtocolDeviceType.BPM4G
                        bpmProtocol!!.solveDataResult(data)
                    }
                    BPM5G->{
                        protocolDeviceType = ProtocolDeviceType.BPM5G
                        bpmProtocol!!.solveDataResult(data)
                    }
                    // Thermo packets are recorded under the enum value BT.
                    THERMO->{
                        protocolDeviceType = ProtocolDeviceType.BT
                        thermoProtocol!!.solveDataResult(data)
                    }
                    PFM->{
                        protocolDeviceType = ProtocolDeviceType.PFM
                        pfmProtocol!!.solveDataResult(data)
                    }
                    WBP->{
                        protocolDeviceType = ProtocolDeviceType.WBP
                        wbpProtocol!!.solveDataResult(data)
                    }
                }
            }
            // 0x8D packets are ignored
            0x8D->{

            }
            else->{
                // Any first byte other than 'M' or 0x8D is treated as SPO2, so an unrecognised
                // packet still reaches the SPO2 handler.
                protocolDeviceType = ProtocolDeviceType.SPO2
                spO2Protocol!!.solveDataResult(data)
            }
        }
    }

    /**
     * Each handler callback from here on does one of two things. It either passes straight to
     * onDataResponseListener, possibly under a new name, or has an empty body so the event stops
     * here. A null listener drops every one of them.
     */
    override fun onResponseBPMReadHistory(dRecord: DRecordBPM?) {
        onDataResponseListener?.onResponseBPMReadHistory(dRecord)
    }
    /**
     * The handler's ClearAllHistory result reaches the host as onResponseBPMClearHistory.
     */
    override fun onResponseBPMClearAllHistory(isSuccess: Boolean) {
        onDataResponseListener?.onResponseBPMClearHistory(isSuccess)
    }

    /**
     * The body is empty, so the last-data reading with its mode and user fields is not forwarded;
     * the listener interface has no matching callback.
     */
    override fun onResponseBPMReadLastData(mode: Int?, currentMode: Int?, historyMeasurementNumber: Int?, userNumber: Int?, mamState: Int?, dRecord: CurrentAndMData?) {

    }

    override fun onResponseBPMReadUserAndVersionData(user: User, versionData: VersionData) {
        onDataResponseListener?.onResponseBPMReadUserAndVersionData(user,versionData)
    }

    override fun onResponseBPMWriteUserId(isSuccess: Boolean) {
        onDataResponseListener?.onResponseBPMWriteUser(isSuccess)
    }

    override fun onResponseBPMReadDeviceInfo(deviceInfo: DeviceInfo) {
        onDataResponseListener?.onResponseBPMReadDeviceInfo(deviceInfo)
    }

    override fun onResponsePFMReadHistory(dRecord: DRecordPFM?) {
        onDataResponseListener?.onResponsePFMReadHistory(dRecord)
    }

    override fun onResponsePFMClearAllHistory(isSuccess: Boolean) {
        onDataResponseListener?.onResponsePFMClearHistory(isSuccess)
    }

    /**
     * The disconnect response is consumed without notifying the listener, as are the other empty
     * overrides below.
     */
    override fun onResponseDisconnect(isSuccess: Boolean) {

    }

    override fun onResponseBPMReadDeviceTime(deviceTime: DeviceTime) {

    }

    override fun onResponsePFMReadUserIdAndVersionData(userIdAndVersionData: UserIdAndVersionData) {
        onDataResponseListener?.onResponsePFMReadUserAndVersionData(userIdAndVersionData)
    }

    /**
     * The PFM WriteNewUser result is reported to the host as onResponsePFMWriteUser.
     */
    override fun onResponsePFMWriteNewUser(isSuccess: Boolean) {
        onDataResponseListener?.onResponsePFMWriteUser(isSuccess)
    }

    override fun onResponsePFMReadLastData(dRecord: DRecordPFM?) {

    }

    override fun onResponsePFMClearLastData(isSuccess: Boolean) {

    }

    override fun onResponseBPMClearLastData(isSuccess: Boolean) {

    }

    override fun onResponsePFMReadDeviceTime(deviceTime: DeviceTime?) {

    }

    override fun onResponsePFMWriteDeviceTime(isSuccess: Boolean) {
        onDataResponseListener?.onResponsePFMWriteDeviceTime(isSuccess)
    }

    override fun onResponseBPMWriteDeviceTime(isSuccess: Boolean) {
        onDataResponseListener?.onResponseBPMWriteDeviceTime(isSuccess)
    }

    /**
     * The serial number stays nullable on the PFM path, while the BPM and WBP serial callbacks
     * pass a non-null String.
     */
    override fun onResponsePFMReadSerialNumber(serialNumber: String?) {
        onDataResponseListener?.onResponsePFMReadSN(serialNumber)
    }

    override fun onResponsePFMReadBestValue(bestValue: Int,highValue: Int) {
        onDataResponseListener?.onResponsePFMReadBestValue(bestValue,highValue)
    }

    override fun onResponsePFMWriteBestValue(isSuccess: Boolean) {
        onDataResponseListener?.onResponsePFMWriteBestValue(isSuccess)
    }

    /**
     * Mode checks, measurement start and waveform data from the PFM handler all stop here. The
     * host sees no live PFM measurement events.
     */
    override fun onResponsePFMCheckMode(mode: Int, data: Int) {

    }

    override fun onResponsePFMStartMeasurement(isDeviceReady: Boolean) {

    }

    override fun onResponsePFMReadWaveform(pfmWaveForm: PFMWaveForm) {

    }

    override fun onResponseBPMCheckTransmitOk(isSuccess: Boolean) {

    }

    override fun onResponseBPMReadSerialNumber(serialNumber: String) {
        onDataResponseListener?.onResponseBPMReadSN(serialNumber)
    }
    /**
     * nextCommand, a label such as "read history", is passed on with the bytes.
     */
    override fun onWriteCommand(byteArray: ByteArray?, nextCommand: String) {
        onDataResponseListener?.onWriteCommand(byteArray, nextCommand)
    }

    override fun onResponseBPMNack() {

    }
    /**
     * SPO2 readings are forwarded directly. onResponseSpo2Limit just below is not forwarded.
     */
    override fun onResponseSpo2Data(spo2Data: Spo2Data) {
        onDataResponseListener?.onResponseSpo2Data(spo2Data)
    }

    override fun onResponseSpo2Limit(spo2Limit: Spo2Limit?) {

    }
    /**
     * Thermo device info is forwarded under a Thermo-prefixed name. Calibration uploads further
     * down are dropped.
     */
    override fun onResponseDeviceInfo(macAddress: String, workMode: Int, batteryVoltage: Float) {
        onDataResponseListener?.onResponseThermoReadDeviceInfo(macAddress,workMode,batteryVoltage)
    }

    override fun onResponseUploadMeasureData(thermoMeasureData: ThermoMeasureData) {
        onDataResponseListener?.onResponseThermoUploadMeasureData(thermoMeasureData)
    }

    override fun onResponseUploadCalibrate(calibrateParameters: List<CalibrateParameter>) {

    }

    /**
     * This is the single-argument write callback. The listener's nextCommand takes its default
     * empty string, so the host cannot tell these bytes apart by label.
     */
    override fun onWriteCommand(byteArray: ByteArray) {
        onDataResponseListener?.onWriteCommand(byteArray)
    }

    override fun onResponseWBPReadUsualModeHistory(dRecordUsual: DRecordUsual) {
        onDataResponseListener?.onResponseWBPReadUsualModeHistory(dRecordUsual)
    }

    /**
     * The per-package usual-mode data, with its totalPackageNumber and packageNumber, is not
     * forwarded. The listener gets only the whole DRecordUsual, through
     * onResponseWBPReadUsualModeHistory.
     */
    override fun onResponseWBPReadUsualModeHistoryEachMeasurement(totalPackageNumber: Int, packageNumber: Int, dRecordUsualEach: DRecordUsualEach) {
        // 不用管
    }

    override fun onResponseWBPReadDiagnosticModeHistory(dRecordDiagnostic: DRecordDiagnostic) {
        onDataResponseListener?.onResponseWBPReadDiagnosticModeHistory(dRecordDiagnostic)
    }

    /**
     * The result of clearing the selected modes is reported as onResponseWBPClearHistory. The
     * current-mode clear result below is not forwarded.
     */
    override fun onResponseWBPClearSelectedModeHistory(success: Boolean) {
        onDataResponseListener?.onResponseWBPClearHistory(success)
    }

    override fun onResponseWBPClearCurrentModeHistory(success: Boolean) {

    }

    override fun onResponseWBPWriteDeviceTime(success: Boolean) {
        onDataResponseListener?.onResponseWBPWriteDeviceTime(success)
    }

    override fun onResponseWBPWriteNewUserId(success: Boolean) {
        onDataResponseListener?.onResponseWBPWriteUser(success)
    }

    /**
     * Nocturnal settings, measurement settings and nocturnal history from the WBP handler are all
     * consumed here without reaching the listener.
     */
    override fun onResponseWBPReadNocturnalModeSetting(nocturnalInfo: NocturnalInfo) {

    }

    override fun onResponseWBPChangeNocturnalModeSetting(success: Boolean) {

    }

    override fun onResponseWBPReadMeasurementSetting(measurementSetting: MeasurementSetting) {

    }

    override fun onResponseWBPWriteMeasurementSetting(success: Boolean) {

    }

    /**
     * The WBP DeviceInfo type is written out in full because the imported BPM DeviceInfo already
     * holds the short name.
     */
    override fun onResponseWBPReadDeviceIDAndInfo(deviceInfo: com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceInfo) {
        onDataResponseListener?.onResponseWBPReadDeviceInfo(deviceInfo)
    }

    override fun onResponseWBPReadDeviceTime(deviceTime: com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceTime) {

    }

    override fun onResponseWBPReadUserIDAndVersionData(userIDAndVersionData: UserIDAndVersionData) {
        onDataResponseListener?.onResponseWBPReadUserAndVersionData(userIDAndVersionData)
    }

    override fun onResponseWBPReadNocturnalModeHistory(dRecordNocturnal: DRecordNocturnal) {

    }

    /**
     * The WBP serial number is forwarded as onResponseWBPReadSN.
     */
    override fun onResponseWBPReadSerialNumber(serial_number: String) {
        onDataResponseListener?.onResponseWBPReadSN(serial_number)
    }
    /**
     * The NACK message text is passed on to onResponseWBPNack. The BPM NACK callback above carries
     * no argument and is dropped.
     */
    override fun onResponseWBPNACK(msg: String) {
        onDataResponseListener?.onResponseWBPNack(msg)
    }

    /**
     * nextCommand from the WBP protocol is passed on with the bytes as well.
     */
    override fun onWriteWBPCommand(byteArray: ByteArray, nextCommand: String) {
        onDataResponseListener?.onWriteCommand(byteArray, nextCommand)
    }
}
