/*
 * Persists the logged-in session, the server address, SMS settings and optionally remembered login
 * credentials in one private SharedPreferences file. The session is stored as a single JSON string
 * and rebuilt field by field on read, so saveSession and getSession must use the same key names.
 * The password is the only value encrypted, using a Keystore AES key before it is written and
 * after it is read. Writes use apply, so disk writes are asynchronous, but later reads in the same
 * process already see the new values.
 */
package it.garvaren.fidelity.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import it.garvaren.fidelity.data.model.UserSession
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionPreferences(
    context: Context
) {
    companion object {
        const val DEFAULT_SERVER_URL = "https://server.example/notifica_android/gcm_server_php/"
        private const val KEY_USER_SESSION = "user_session"
        private const val KEY_SENDER_NAME = "sender_name"
        private const val KEY_SMS_BATCH_SIZE = "sms_batch_size"
        private const val KEY_SMS_DELAY_MINUTES = "sms_delay_minutes"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_REMEMBER_CREDENTIALS = "remember_credentials"
        private const val KEY_SAVED_EMAIL            = "saved_email"
        private const val KEY_SAVED_PASSWORD         = "saved_password"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PASSWORD_KEY_ALIAS = "saved_password_key"
        private const val PASSWORD_CIPHER = "AES/GCM/NoPadding"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("garvaren_fidelity_prefs", Context.MODE_PRIVATE)

    /**
     * The default address is returned until saveServerUrl is called; the elvis operator only
     * covers the platform's nullable return type.
     */
    fun getServerUrl(): String =
        prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    fun saveServerUrl(url: String) {
        // The address is trimmed before it is stored; all-blank input is still saved and then
        // returned in place of the default.
        prefs.edit().putString(KEY_SERVER_URL, url.trim()).apply()
    }

    fun saveSession(session: UserSession) {
        val json = JSONObject().apply {
            put("user_id",        session.userId)
            put("email",          session.email)
            put("name",           session.name)
            put("idazienda",      session.idazienda)
            put("ea",             session.ea)
            put("data_scad",      session.dataScad)
            put("renew_url",      session.renewUrl)
            put("card_image_url", session.cardImageUrl)
            put("token",          session.token)
        }
        prefs.edit().putString(KEY_USER_SESSION, json.toString()).apply()
    }

    fun getSession(): UserSession? {
        // No stored value means nobody is logged in. A value that fails to parse, or lacks
        // user_id, email, name, idazienda, ea or token, also yields null. The three optional
        // fields fall back to empty strings.
        val raw = prefs.getString(KEY_USER_SESSION, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            UserSession(
                userId        = obj.getInt("user_id"),
                email         = obj.getString("email"),
                name          = obj.getString("name"),
                idazienda     = obj.getString("idazienda"),
                ea            = obj.getInt("ea"),
                dataScad      = obj.optString("data_scad", ""),
                renewUrl      = obj.optString("renew_url", ""),
                cardImageUrl  = obj.optString("card_image_url", ""),
                token         = obj.getString("token")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Batch size and delay are kept as strings, defaulting to "10" and "1", the same values
     * saveSettings writes for blank input.
     */
    fun getDefaultSmsBatchSize(): String =
        prefs.getString(KEY_SMS_BATCH_SIZE, "10") ?: "10"

    fun getDefaultSmsDelayMinutes(): String =
        prefs.getString(KEY_SMS_DELAY_MINUTES, "1") ?: "1"

    fun getSenderName(fallbackCompanyName: String): String {
        val saved = prefs.getString(KEY_SENDER_NAME, null)
        // A blank saved name counts as unset, so saving an empty sender name brings back the
        // company name.
        return if (saved.isNullOrBlank()) fallbackCompanyName else saved
    }

    fun saveSettings(senderName: String, batchSize: String, delayMinutes: String) {
        prefs.edit()
            .putString(KEY_SENDER_NAME, senderName.trim())
            .putString(KEY_SMS_BATCH_SIZE, batchSize.ifBlank { "10" })
            .putString(KEY_SMS_DELAY_MINUTES, delayMinutes.ifBlank { "1" })
            .apply()
    }

    fun clearSession() {
        // Only the session is removed; the server address, SMS settings and remembered credentials
        // all survive a logout.
        prefs.edit().remove(KEY_USER_SESSION).apply()
    }

    fun saveRememberedCredentials(email: String, password: String) {
        // The flag, the email and the encrypted password go into one edit, so they are applied
        // together.
        prefs.edit()
            .putBoolean(KEY_REMEMBER_CREDENTIALS, true)
            .putString(KEY_SAVED_EMAIL, email)
            .putString(KEY_SAVED_PASSWORD, encryptPassword(password))
            .apply()
    }

    fun clearRememberedCredentials() {
        prefs.edit()
            .putBoolean(KEY_REMEMBER_CREDENTIALS, false)
            .remove(KEY_SAVED_EMAIL)
            .remove(KEY_SAVED_PASSWORD)
            .apply()
    }

    fun getRememberedEmail(): String = prefs.getString(KEY_SAVED_EMAIL, "") ?: ""

    /**
     * Returns an empty string both when nothing is saved and when decryption fails, so callers
     * cannot tell the two cases apart.
     */
    fun getRememberedPassword(): String =
        prefs.getString(KEY_SAVED_PASSWORD, null)?.let { decryptPassword(it) } ?: ""

    fun isRememberCredentialsEnabled(): Boolean = prefs.getBoolean(KEY_REMEMBER_CREDENTIALS, false)

    // The remembered password is kept AES/GCM-encrypted (IV, then ciphertext, in Base64) under a
    // key that never leaves the Android Keystore, so the preferences file holds no clear password.
    private fun passwordKey(): SecretKey {
        // The key store must be loaded before use. The existing key is looked up first, so later
        // calls reuse it; generating a new one would leave earlier ciphertexts unreadable.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS, purposes)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
        }.generateKey()
    }

    private fun encryptPassword(password: String): String {
        // No IV is supplied, so the Keystore picks a fresh random one on each call; it is read
        // back from cipher.iv and written in front of the ciphertext.
        val cipher = Cipher.getInstance(PASSWORD_CIPHER).apply { init(Cipher.ENCRYPT_MODE, passwordKey()) }
        return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    // A value the key can't open (saved in clear by an older version, or restored from a backup
    // without its key) gives null, so the login form starts with an empty password.
    private fun decryptPassword(stored: String): String? = try {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(PASSWORD_CIPHER)
        // The first 12 bytes are read back as the IV that encryptPassword prepended, and the
        // 128-bit tag length must match encryption. A wrong key or altered bytes make doFinal
        // throw, which ends in null.
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12))
    } catch (_: Exception) {
        null
    }
}
