package it.garvaren.fidelity.data.model

import com.google.gson.annotations.SerializedName

/** Risposta login */
data class LoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("user") val user: UserSession? = null
)
