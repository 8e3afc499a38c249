/*
 * Builds the Retrofit service for the shop's server. The three calls are form posts whose replies
 * Gson decodes into the model classes; a non-2xx reply reaches the caller as HttpException.
 */
package it.garvaren.fidelity.data.remote

import it.garvaren.fidelity.data.SessionPreferences
import it.garvaren.fidelity.data.model.CreateLandingResponse
import it.garvaren.fidelity.data.model.LoginResponse
import it.garvaren.fidelity.data.model.TessereResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface FidelityApi {
    @FormUrlEncoded
    @POST("login.php")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String
    ): LoginResponse

    @FormUrlEncoded
    @POST("tessere_cartacee.php")
    suspend fun getTessereCartacee(
        @Field("idazienda") idazienda: String,
        @Field("user_id") userId: Int,
        @Field("token") token: String,
        @Field("query") query: String?
    ): TessereResponse

    @FormUrlEncoded
    @POST("create_landing.php")
    suspend fun createLanding(
        @Field("idazienda") idazienda: String,
        @Field("user_id") userId: Int,
        @Field("token") token: String,
        @Field("title") title: String,
        @Field("body") body: String,
        @Field("card_ids") cardIds: String,
        @Field("attachment_base64") attachmentBase64: String,
        @Field("attachment_ext") attachmentExt: String
    ): CreateLandingResponse
}

object ApiClient {
    /** Proprieta' di sistema che sostituisce l'indirizzo fisso del server (es. il server di prova locale). */
    const val SERVER_URL_PROPERTY = "fidelity.server.url"

    fun create(baseUrl: String): FidelityApi {
        // Only the fixed address is replaced; any other base URL is used as given.
        val override = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }
        val url = if (baseUrl == SessionPreferences.DEFAULT_SERVER_URL && override != null) override else baseUrl
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FidelityApi::class.java)
    }
}
