package it.garvaren.fidelity.data.model

import com.google.gson.annotations.SerializedName

data class UserSession(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("email") val email: String,
    @SerializedName("name") val name: String,
    @SerializedName("idazienda") val idazienda: String,
    @SerializedName("ea") val ea: Int,
    @SerializedName("data_scad") val dataScad: String = "",
    @SerializedName("renew_url") val renewUrl: String = "",
    @SerializedName("card_image_url") val cardImageUrl: String = "",
    @SerializedName("token") val token: String
)
