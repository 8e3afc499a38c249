package it.garvaren.fidelity.data.model

import com.google.gson.annotations.SerializedName

/** Risposta lista tessere */
data class TessereResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("tessere") val tessere: List<TesseraCartacea> = emptyList()
)
