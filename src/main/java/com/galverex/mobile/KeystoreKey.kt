package com.galverex.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

/**
 * Stores a random 256-bit database key (hex) in EncryptedSharedPreferences
 * whose master key lives in the Android Keystore.
 */
object KeystoreKey {
    private const val FILE = "mw_keys"
    private const val KEY = "db_key"

    /**
     * The master key and prefs are rebuilt on each call. Keystore failures are not caught here and
     * reach the caller.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx, FILE, master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /** A stored key is valid only if it is exactly 64 hex characters; anything
     *  else is replaced by a freshly generated key. */
    internal fun isValidHexKey(s: String): Boolean =
        s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    fun getOrCreateHex(ctx: Context): String {
        val p = prefs(ctx)
        // A missing or malformed value falls through and is overwritten by a new key. Uppercase
        // hex is still accepted as stored.
        p.getString(KEY, null)?.takeIf { isValidHexKey(it) }?.let { return it }
        // 32 random bytes become 64 lowercase hex characters, which always passes isValidHexKey.
        val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // commit() writes synchronously, so the key is on disk before the database is opened with it.
        return hex(b).also { p.edit().putString(KEY, it).commit() }
    }
}
