package com.evtalia.nordic_sdk.cloudapi.data

import kotlinx.serialization.Serializable

/**
 * Property names are used as the JSON keys exactly as written. With default Json settings, fields
 * left at their defaults (9999, "empty") are omitted from the encoded output.
 */
@Serializable
data class OximeterRequest(
    val oxymeter_id: Int,
    val spo2: Float, // Значение процентной насыщенности кислородом в крови
    val pulse_rate: Float, // Значение пульса
    val perfusion_index: Float, // Значение индекса перфузии
    val measurement_length: Int = 9999, // Значение длительности процедуры
    val date: String, // Значение даты процедуры
    val modify_date: String, // Значение даты изменения
    val spo2_raw_data: String = "empty", // Значение сырых данных процента насыщения крови кислородом
    val pulse_rate_raw_data: String = "empty", // Значение сырых данных пульса
    val perfusion_index_raw_data: String = "empty", // Значение сырых данных перфузии
    val spo2_waveform_data: String = "empty", // Данные волны процента насыщения крови кислородом
    val mac_address: String = "empty", // Значение MAC адреса оксиметра
)
