package it.garvaren.fidelity.data.model

import com.google.gson.annotations.SerializedName

/** Tessera cartacea */
data class TesseraCartacea(
    @SerializedName("id") val id: Int,
    @SerializedName("numero_tessera") val numeroTessera: String,
    @SerializedName("cliente") val cliente: String,
    @SerializedName("punti") val punti: Double,
    @SerializedName("telefono") val telefono: String,
    @SerializedName("email") val email: String,
    @SerializedName("localita") val localita: String,
    @SerializedName("created_at") val createdAt: String
)
