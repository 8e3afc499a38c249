/*
 * Wraps the server calls for login, paper-card listing and landing-page creation so that each one
 * returns a Result instead of throwing. Every call builds a client from the base URL it is given.
 * The listing and landing calls also pass the company id, user id and token from a UserSession.
 * Failures take three paths: a reply with success false uses its own error text, an HTTP error
 * status uses the error body, and any other exception becomes a message with its localized text.
 */
package it.garvaren.fidelity.data

import it.garvaren.fidelity.data.model.CreateLandingResponse
import it.garvaren.fidelity.data.model.TesseraCartacea
import it.garvaren.fidelity.data.model.UserSession
import it.garvaren.fidelity.data.remote.ApiClient
import org.json.JSONObject
import retrofit2.HttpException

class FidelityRepository {

    /** Estrae il campo "error" dal body JSON di una HttpException, oppure restituisce il fallback. */
    private fun parseHttpError(e: HttpException, fallback: String): String {
        // For example, a body of {"error":"Token scaduto"} gives that text, while {"error":""}, a
        // body that is not JSON, or a body that can't be read gives the fallback.
        return try {
            val body = e.response()?.errorBody()?.string()
            if (!body.isNullOrBlank()) JSONObject(body).optString("error").takeIf { it.isNotBlank() } ?: fallback
            else fallback
        } catch (_: Exception) { fallback }
    }

    suspend fun login(
        baseUrl: String,
        email: String,
        password: String
    ): Result<UserSession> {
        return try {
            val response = ApiClient.create(baseUrl).login(
                email = email,
                password = password
            )
            // A true flag without a user still fails, so a success always carries a non-null
            // session.
            if (response.success && response.user != null) {
                Result.success(response.user)
            } else {
                Result.failure(Exception(response.error ?: "Errore di autenticazione"))
            }
        } catch (e: HttpException) {
            // The body is read here instead of through parseHttpError because login also needs the
            // expired flag and renewal link from the same JSON, and the error body can be consumed
            // only once.
            val rawBody = try {
                e.response()?.errorBody()?.string()
            } catch (_: Exception) {
                null
            }
            if (!rawBody.isNullOrBlank()) {
                try {
                    val json = JSONObject(rawBody)
                    val msg = json.optString("error").takeIf { it.isNotBlank() }
                        ?: "Errore di autenticazione (${e.code()})"
                    val expired = json.optBoolean("expired", false)
                    val renewUrl = json.optString("renew_url", "")
                    // Only an expired account with a non-blank renewal link becomes
                    // AccountExpiredException; an expired account with no link is a plain failure
                    // with the same message.
                    if (expired && renewUrl.isNotBlank()) {
                        Result.failure(AccountExpiredException(msg, renewUrl))
                    } else {
                        Result.failure(Exception(msg))
                    }
                } catch (_: Exception) {
                    // Reached for a body that is not valid JSON, and the status code still shows,
                    // e.g. "Errore di autenticazione (401)".
                    Result.failure(Exception("Errore di autenticazione (${e.code()})"))
                }
            } else {
                Result.failure(Exception("Errore di autenticazione (${e.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Connessione fallita: ${e.localizedMessage ?: "verifica URL server"}"))
        }
    }

    suspend fun getTessereCartacee(
        baseUrl: String,
        session: UserSession,
        query: String? = null
    ): Result<List<TesseraCartacea>> {
        return try {
            val response = ApiClient.create(baseUrl).getTessereCartacee(
                idazienda = session.idazienda,
                userId = session.userId,
                token = session.token,
                query = query?.takeIf { it.isNotBlank() }
            )
            if (response.success) {
                Result.success(response.tessere)
            } else {
                Result.failure(Exception(response.error ?: "Impossibile recuperare le tessere"))
            }
        } catch (e: HttpException) {
            Result.failure(Exception(parseHttpError(e, "Accesso negato (${e.code()})")))
        } catch (e: Exception) {
            Result.failure(Exception("Errore di rete: ${e.localizedMessage ?: "connessione fallita"}"))
        }
    }

    suspend fun createLanding(
        baseUrl: String,
        session: UserSession,
        title: String,
        body: String,
        tessereIds: List<Int>,
        attachmentBase64: String = "",
        attachmentExt: String = ""
    ): Result<CreateLandingResponse> {
        return try {
            val response = ApiClient.create(baseUrl).createLanding(
                idazienda = session.idazienda,
                userId = session.userId,
                token = session.token,
                title = title,
                body = body,
                cardIds = tessereIds.joinToString(","),
                attachmentBase64 = attachmentBase64,
                attachmentExt = attachmentExt
            )
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.error ?: "Errore creazione landing page"))
            }
        } catch (e: HttpException) {
            Result.failure(Exception(parseHttpError(e, "Errore server (${e.code()})")))
        } catch (e: Exception) {
            Result.failure(Exception("Errore di rete: ${e.localizedMessage ?: "connessione fallita"}"))
        }
    }
}
