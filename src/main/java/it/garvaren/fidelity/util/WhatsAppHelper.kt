/*
 * Builds WhatsApp messages and opens WhatsApp chats through Intents. Raw numbers become
 * digits-only international form, and template placeholders are filled from a TesseraCartacea with
 * an optional sender line. openWhatsAppChat normalizes the number and then follows one of two
 * paths. With an attachment it sends ACTION_SEND with the stream, the text and a jid extra.
 * Without one it opens ACTION_VIEW on an api.whatsapp.com/send link. Both paths try WhatsApp, then
 * WhatsApp Business, then any app, and stop at the first activity that starts.
 */
package it.garvaren.fidelity.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import it.garvaren.fidelity.data.model.TesseraCartacea
import java.util.Locale

object WhatsAppHelper {

    /**
     * Normalizza un numero di telefono nel formato richiesto da `api.whatsapp.com`:
     * cifre pure, senza `+`, spazi o trattini. I numeri italiani inseriti senza
     * prefisso internazionale vengono assunti come `39…`.
     */
    fun normalizePhoneForWhatsApp(rawPhone: String): String? {
        val cleaned = rawPhone.trim().replace(Regex("[\\s\\-().]"), "")
        if (cleaned.isEmpty()) return null

        // A leading "+" or "00" is stripped, and the 39 rule below applies only to input without
        // it. For example, "+39 333 1234567" gives "393331234567".
        val digits = when {
            cleaned.startsWith("+") -> cleaned.substring(1).filter { it.isDigit() }
            cleaned.startsWith("00") -> cleaned.substring(2).filter { it.isDigit() }
            else -> cleaned.filter { it.isDigit() }
        }
        // Fewer than 7 digits after stripping counts as invalid, and the method returns null.
        if (digits.length < 7) return null

        // Up to 10 digits without an international prefix is taken as an Italian number:
        // "3331234567" becomes "393331234567", and "3921234567" becomes "393921234567".
        return if (!cleaned.startsWith("+") && !cleaned.startsWith("00") && digits.length <= 10) {
            "39$digits"
        } else {
            digits
        }
    }

    /**
     * Sostituisce i segnaposto `{nome}`, `{tessera}` e `{punti}` del template con i
     * dati della tessera. Se viene passato [senderName], viene aggiunto come ultima
     * riga del messaggio.
     */
    fun formatMessage(template: String, tessera: TesseraCartacea, senderName: String = ""): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.5
        // becomes "12.50".
        val puntiFormatted = String.format(Locale.US, "%.2f", tessera.punti)
        // replace swaps every occurrence. trimEnd removes trailing spaces and newlines, so the
        // sender line sits directly under the body.
        val body = template
            .replace("{nome}", tessera.cliente.ifBlank { "Cliente" })
            .replace("{tessera}", tessera.numeroTessera)
            .replace("{punti}", puntiFormatted)
            .trimEnd()
        val cleanSender = senderName.trim()
        return if (cleanSender.isNotEmpty()) "$body\n$cleanSender" else body
    }

    /**
     * Apre la chat di WhatsApp col numero indicato. Senza allegato usa lo schema
     * `api.whatsapp.com/send?phone=…&text=…`. Con un allegato ([attachmentUri])
     * usa un `Intent.ACTION_SEND` con allegato, testo e `jid` per indirizzarlo
     * alla chat del destinatario.
     *
     * Prova nell'ordine: `com.whatsapp`, `com.whatsapp.w4b` (Business), poi la
     * risoluzione generica del sistema. Restituisce false se nessuna attivita'
     * puo' gestire l'intent o se il numero non e' valido.
     */
    fun openWhatsAppChat(
        context: Context,
        rawPhone: String,
        message: String,
        attachmentUri: Uri? = null,
        attachmentMimeType: String? = null
    ): Boolean {
        // The number is reduced to digits with the country code, and an invalid number returns
        // false before any Intent is built.
        val phone = normalizePhoneForChat(rawPhone) ?: return false

        if (attachmentUri != null) {
            val mime = attachmentMimeType?.takeIf { it.isNotBlank() } ?: "*/*"
            // "com.whatsapp" = Vanilla, "com.whatsapp.w4b" = Business, null = qualsiasi altra app compatibile.
            val packagesToTry = listOf("com.whatsapp", "com.whatsapp.w4b", null)
            for (pkg in packagesToTry) {
                // A new Intent is built on each attempt, so a package set on a failed try never
                // carries over.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, attachmentUri)
                    putExtra(Intent.EXTRA_TEXT, message)
                    // Formato JID internazionale: <numero>@s.whatsapp.net
                    putExtra("jid", "$phone@s.whatsapp.net")
                    // Concede all'app di destinazione la lettura dell'allegato
                    clipData = ClipData.newUri(context.contentResolver, "attachment", attachmentUri)
                    // NEW_TASK lets this start from a non-Activity context, and the read grant
                    // lets the target open the attachment URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // With pkg null the Intent stays implicit, and the system resolves any app that
                // handles it.
                if (pkg != null) intent.setPackage(pkg)
                try {
                    // Only ActivityNotFoundException moves on to the next package, and any other
                    // exception reaches the caller.
                    context.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // prova il pacchetto successivo
                }
            }
            // Reached only when none of the three targets could start.
            return false
        }

        // Percorso solo testo: schema api.whatsapp.com/send.
        val encodedText = Uri.encode(message)
        // Uri.encode percent-encodes the text so that "&", "#" and newlines cannot break the
        // query. The phone is pure digits and needs no encoding.
        val uri = Uri.parse("https://api.whatsapp.com/send?phone=$phone&text=$encodedText")

        // Same order as the attachment path: WhatsApp, then Business, then system resolution.
        val packagesToTry = listOf("com.whatsapp", "com.whatsapp.w4b", null)
        for (pkg in packagesToTry) {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                if (pkg != null) setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                // prova il pacchetto successivo
            }
        }
        // Reached only when no activity handled the link.
        return false
    }

    // WhatsApp richiede il numero in formato internazionale senza +
    private fun normalizePhoneForChat(rawPhone: String): String? {
        // Forwards the number unchanged, so both chat paths follow the same digits-only rules.
        return normalizePhoneForWhatsApp(rawPhone)
    }
}
