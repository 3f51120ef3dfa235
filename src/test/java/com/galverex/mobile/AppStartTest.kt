/*
 * Tests app startup on the host runner. Startup syncs trusted peers and starts the float service
 * when it is enabled. The database key in encrypted preferences is reused, but a malformed one is
 * replaced. The tests also pin how CoreBridge unwraps its JSON envelope, and waitFor and
 * installSttModel are helpers for tests in this package.
 */
package com.galverex.mobile

import android.content.Intent
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()

    @Test
    fun startOpensTheCoreSyncsAndStartsTheEnabledFloat() {
        assertNull(app.coreError)
        CoreBridge.syncAdd("peer-1", "127.0.0.1:47300", "Laptop").getOrThrow()
        CoreBridge.syncTrust("peer-1", true).getOrThrow()
        val s = CoreBridge.getSettings().getOrThrow()
        s.getJSONObject("preferences").put("float_enabled", true)
        CoreBridge.putSettings(s).getOrThrow()

        // Runs startup again so it sees the trusted peer and the float flag just saved.
        app.onCreate()
        val started = waitFor { shadowOf(app).nextStartedService }
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        val peer = org.json.JSONArray(CoreBridge.syncPeersRaw()).getJSONObject(0)
        assertTrue("the startup sync covered the trusted peer", peer.has("last_sync"))
    }

    @Test
    fun keystoreKeyIsKeptAndAMalformedOneReplaced() {
        val first = KeystoreKey.getOrCreateHex(app)
        assertEquals(first, KeystoreKey.getOrCreateHex(app))
        // Writes a bad value straight into the same encrypted store and key; commit is
        // synchronous, so the next read sees it.
        val master = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app, "mw_keys", master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("db_key", "not-a-key").commit()
        val replaced = KeystoreKey.getOrCreateHex(app)
        assertTrue(KeystoreKey.isValidHexKey(replaced))
        assertNotEquals("not-a-key", replaced)
    }

    @Test
    fun coreEnvelopeAndOpenRules() {
        // ok true yields data, null included; ok false throws the error text; a missing ok is a
        // failure with a generic message.
        assertEquals(3, CoreBridge.dataOf("""{"ok":true,"data":3}"""))
        assertNull(CoreBridge.dataOf("""{"ok":true,"data":null}"""))
        assertEquals("boom", runCatching { CoreBridge.dataOf("""{"ok":false,"error":"boom"}""") }.exceptionOrNull()?.message)
        assertEquals("unknown core error", runCatching { CoreBridge.dataOf("""{"data":1}""") }.exceptionOrNull()?.message)
        assertTrue(CoreBridge.open(app.filesDir.absolutePath, "abc").isFailure)
        // Sixty-four hex characters open the core, three characters do not.
        assertTrue(CoreBridge.open(app.filesDir.absolutePath, "a".repeat(64)).isSuccess)
    }
}

/** Polls [get] on the main looper until it gives a value (background threads finish). */
internal fun <T> waitFor(tries: Int = 100, get: () -> T?): T {
    // Each try runs pending main-looper work before reading, then sleeps 20 ms, so the default 100
    // tries wait about 2 s and waitFor(500) about 10 s before the AssertionError.
    repeat(tries) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        get()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Model files as a download leaves them; the tokens file carries a small vocabulary. */
internal fun installSttModel(ctx: android.content.Context, entry: LocalSttModels.Entry) {
    val dir = LocalSttModels.dirFor(ctx.filesDir, entry).apply { mkdirs() }
    // Every file gets the four bytes onnx except the tokens file, whose lines each hold a token
    // and an id.
    for (f in entry.files) java.io.File(dir, f.name).writeText(if (f.name.endsWith("tokens.txt")) "▁hello 1\n▁world 2\n▁dictation 3\n▁test 4\n" else "onnx")
}
