/*
 * Holds the decoded JSON reply to a landing creation: a success flag, an optional error text, and
 * the created campaign's id, landing URL and named links.
 */
package it.garvaren.fidelity.data.model

import com.google.gson.annotations.SerializedName

data class CreateLandingResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("campaign_id") val campaignId: String = "",
    @SerializedName("landing_url") val landingUrl: String = "",
    @SerializedName("links") val links: Map<String, String> = emptyMap()
)
