/*
 * Sends SMS straight through the platform SmsManager after turning a loosely typed phone number
 * into "+" international form. sendSms first normalizes the number and rejects a blank text. It
 * then picks the SmsManager that fits the API level and sends one or more segments, reporting the
 * outcome as a Result instead of throwing.
 */
package it.garvaren.fidelity.util

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

object SmsHelper {

    /**
     * Normalizza un numero di telefono in formato internazionale con il prefisso `+`,
     * adatto a [SmsManager.sendTextMessage]. I numeri italiani inseriti senza
     * prefisso internazionale vengono assunti come `+39…`.
     */
    fun normalizePhoneForSms(rawPhone: String): String? {
        // Drops whitespace, dashes, parentheses and dots, so "(0039) 333-123.4567" becomes
        // "00393331234567".
        val cleaned = rawPhone.trim().replace(Regex("[\\s\\-().]"), "")
        if (cleaned.isEmpty()) return null

        val hasPlus = cleaned.startsWith("+")
        val digits = cleaned.filter { it.isDigit() }
        // Digits are counted after every other character is dropped, so input with fewer than 7
        // digits yields null.
        if (digits.length < 7) return null

        // The first matching case wins. For example, "00393331234567" takes the "00" branch and
        // gives "+393331234567", and "3331234567" or "3921234567" (10 digits) gives "+39…". Eleven
        // or more digits are taken as already international.
        return when {
            hasPlus -> "+$digits"
            cleaned.startsWith("00") -> "+${digits.substring(2)}"
            // A bare number of more than 10 digits that starts with 39 already carries the country
            // code, so no second 39 is added.
            digits.startsWith("39") && digits.length > 10 -> "+$digits"
            digits.length <= 10 -> "+39$digits"
            else -> "+$digits"
        }
    }

    /**
     * Invia un SMS direttamente, senza passare dall'app Messaggi, usando
     * [SmsManager] (richiede il permesso [Manifest.permission.SEND_SMS]).
     * I messaggi piu' lunghi del singolo segmento vengono inviati come SMS
     * multipart, cosi' non vengono troncati.
     */
    fun sendSms(context: Context, rawPhone: String, message: String): Result<Unit> {
        val phone = normalizePhoneForSms(rawPhone)
            ?: return Result.failure(IllegalArgumentException("Numero non valido"))
        if (message.isBlank()) {
            return Result.failure(IllegalArgumentException("Messaggio vuoto"))
        }
        // Any exception from the lookup or the send comes back as Result.failure rather than being
        // thrown to the caller.
        return try {
            // From API 31 (S) the manager comes from getSystemService, and before that from the
            // deprecated getDefault. A null manager makes sendSms return early, from inside the
            // try.
            val smsManager = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION") SmsManager.getDefault()
            }) ?: return Result.failure(IllegalStateException("SmsManager non disponibile"))

            // divideMessage splits the text into segments, and only a split into two or more uses
            // the multipart call.
            val parts = smsManager.divideMessage(message)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phone, null, message, null, null)
            }
            // No sent or delivery intents are passed, so success only means SmsManager took the
            // message without throwing.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
