/*
 * Checks build outputs and two model-download rules on the host runner. Resource ids pinned in
 * public.xml must match both the R class fields and what the packaged resources resolve. The
 * declared accessibility config must give the service an input method. A local HTTP server then
 * drives speech-pack downloads, whose row state is worked out from the files on disk.
 */
package com.galverex.mobile

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(HostRunner::class)
class BuildRulesTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()

    @Test
    fun resourceApkIdsEqualRJava() {
        // Each match yields a resource type, a name and a hex id without the 0x prefix.
        val pins = Regex("""<public type="(\w+)" name="(\w+)" id="0x([0-9a-f]+)"/>""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        // Guards against the pattern silently matching nothing.
        assertTrue(pins.size > 20)
        for (p in pins) {
            val (type, name, hex) = p.destructured
            // Reads the static int field of the nested R class for that type by reflection.
            val field = Class.forName("com.galverex.mobile.R\$$type").getField(name).getInt(null)
            // Parsing as Long before narrowing to Int keeps ids with the top bit set from failing
            // Int parsing.
            assertEquals("$type/$name in R.java", hex.toLong(16).toInt(), field)
            assertEquals("$type/$name in the apk", name, app.resources.getResourceEntryName(field))
        }
    }

    @Test
    fun declaredAccessibilityConfigGivesTheServiceAnInputMethod() {
        val resolved = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA).single()
        // Reflection builds the info from the resolved service, reading its declared metadata.
        val info = AccessibilityServiceInfo::class.java.getConstructor(ResolveInfo::class.java, Context::class.java).newInstance(resolved, app)
        val service = Robolectric.setupService(GalveRexAccessibility::class.java)
        service.serviceInfo = info
        // Invokes the connection callback by reflection, the path on which the service gets its
        // input method.
        AccessibilityService::class.java.getDeclaredMethod("dispatchServiceConnected").apply { isAccessible = true }.invoke(service)
        assertNotNull(service.inputMethod)
    }

    @Test
    fun rowWhileRunningIsDownloadingWhateverThePack() {
        // Either flag alone shows the row as downloading.
        assertEquals(LocalModelDownload.RowState.DOWNLOADING, ModelDownloadSchedule.rowWhileRunning(true, false))
        assertEquals(LocalModelDownload.RowState.DOWNLOADING, ModelDownloadSchedule.rowWhileRunning(false, true))
    }

    private fun serve(files: Map<String, ByteArray>, body: (String) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val data = files[ex.requestURI.path.removePrefix("/")]
            ex.sendResponseHeaders(if (data == null) 404 else 200, if (data == null) -1 else data.size.toLong())
            data?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try { body("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    /**
     * Three files, each declared as 4 bytes and sharing one digest.
     */
    private fun entry(base: String, sha: String = "0".repeat(64)) = LocalSttModels.Entry(
        "test-pack", "Test", LocalSttModels.Engine.WHISPER, LocalSttModels.LangMode.MANUAL, listOf("en"),
        listOf("a-encoder.onnx", "a-decoder.onnx", "tokens.txt").map { LocalSttModels.ModelFile(it, "$base/$it", sha, 4) },
    )

    @Test
    fun sttDownloadStagesPartsAndStateFollowsTheFiles() {
        // Each served file is 4 bytes, matching the declared size, so 12 in all.
        val files = mapOf("a-encoder.onnx" to "enc1".toByteArray(), "a-decoder.onnx" to "dec1".toByteArray(), "tokens.txt" to "tok1".toByteArray())
        serve(files) { base ->
            val e = entry(base)
            val dir = LocalSttModels.dirFor(app.filesDir, e)
            assertEquals(LocalModelDownload.RowState.MISSING, LocalSttModels.stateFor(app.filesDir, e))
            val seen = mutableListOf<Pair<Long, Long>>()
            // The progress callback gets bytes done and the total; its last call reports 12 of 12.
            LocalSttModels.download(app.filesDir, e) { b, t -> seen += b to t }
            assertEquals(12L to 12L, seen.last())
            assertTrue(LocalSttModels.isInstalled(app.filesDir, e))
            // Files are staged as .part, and none remain once the pack is installed.
            assertFalse(dir.list()!!.any { it.endsWith(".part") })

            // Six bytes where 4 are declared makes the pack a mismatch.
            File(dir, "tokens.txt").writeText("longer")
            assertEquals(LocalModelDownload.RowState.MISMATCH, LocalSttModels.stateFor(app.filesDir, e))
            File(dir, "tokens.txt").delete()
            assertEquals(LocalModelDownload.RowState.INCOMPLETE, LocalSttModels.stateFor(app.filesDir, e))

            // A pinned digest that the bytes do not match leaves no file behind.
            val pinned = entry(base, "ab".repeat(32))
            // Clears the files from the earlier download so the check starts with nothing on disk.
            LocalSttModels.delete(app.filesDir, pinned)
            assertTrue(runCatching { LocalSttModels.download(app.filesDir, pinned) { _, _ -> } }.isFailure)
            assertEquals(LocalModelDownload.RowState.MISSING, LocalSttModels.stateFor(app.filesDir, pinned))
        }
    }

    @Test
    fun sttCatalogRules() {
        assertEquals(LocalSttModels.DEFAULT_ID, LocalSttModels.findById(null).id)
        assertEquals(LocalSttModels.DEFAULT_ID, LocalSttModels.findById("nope").id)
        assertEquals(File(app.filesDir, LocalStt.PACK_REL_DIR), LocalSttModels.dirFor(app.filesDir, LocalStt.moonshineEntry()))
        val multi = LocalSttModels.MODELS.first { it.engine == LocalSttModels.Engine.WHISPER && it.langMode == LocalSttModels.LangMode.AUTO }
        val en = LocalSttModels.MODELS.first { it.engine == LocalSttModels.Engine.WHISPER && it.langMode == LocalSttModels.LangMode.MANUAL }
        // Auto mode gives an empty language and a chosen language passes through, but the
        // English-only model gets en even when es is chosen.
        assertEquals("", LocalSttModels.whisperLanguageFor("auto", multi))
        assertEquals("es", LocalSttModels.whisperLanguageFor("es", multi))
        assertEquals("en", LocalSttModels.whisperLanguageFor("es", en))
        assertEquals(SampleSpeech.EN_ASSET, SampleSpeech.assetFor(en))
    }
}
