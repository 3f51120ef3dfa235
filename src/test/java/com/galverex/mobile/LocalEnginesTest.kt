/*
 * Exercises the on-device engines on the host. It covers local speech transcription with its
 * keep-warm policy and model selection, a meter activity that logs a line per clip, and local LLM
 * cleanup through both model formats, including self-tests and deletion. Several checks look for
 * exact phrases in ShadowLog. prefs is the "mw_state" store that the keep-warm and selection
 * helpers are given.
 */
package com.galverex.mobile

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

@RunWith(HostRunner::class)
class LocalEnginesTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()
    private val prefs = app.getSharedPreferences("mw_state", 0)

    private fun install(entry: LocalSttModels.Entry) = installSttModel(app, entry)

    /**
     * Substring match over every log message ShadowLog has captured.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun localTranscriptionKeepsWarmAndReleases() {
        val pcm = SampleSpeech.loadAsset(app, SampleSpeech.EN_ASSET)!!
        // Before any model is installed, transcribe returns null.
        assertNull("no pack installed", LocalStt.transcribe(app, pcm))
        val entry = LocalStt.moonshineEntry()
        install(entry)
        // With 60 s keep-warm, the second call must reuse the resident recognizer and return the
        // same text.
        LocalKeepWarm.writeKeepSecs(prefs, "stt", entry.id, 60)
        val first = LocalStt.transcribe(app, pcm)!!
        assertTrue(first.text.isNotBlank())
        assertTrue(first.chunks >= 1)
        assertEquals(first.text, LocalStt.transcribe(app, pcm)!!.text)
        assertTrue(logged("local keep: reusing resident ${entry.id}"))
        // A keep time of 0 makes the next call release the model right after use.
        LocalKeepWarm.writeKeepSecs(prefs, "stt", entry.id, 0)
        LocalStt.transcribe(app, pcm)
        assertTrue(logged("local keep: immediate policy, releasing ${entry.id}"))

        // A transducer entry is installed and selected. Deleting its first file then makes
        // transcription return null.
        val streaming = LocalSttModels.MODELS.first { it.engine == LocalSttModels.Engine.TRANSDUCER }
        install(streaming)
        LocalStt.setSelectedEntry(prefs, streaming.id)
        assertTrue(LocalStt.transcribe(app, pcm)!!.text.isNotBlank())
        File(LocalSttModels.dirFor(app.filesDir, streaming), streaming.files[0].name).delete()
        assertNull("a missing model file fails the recognizer", LocalStt.transcribe(app, pcm))

        CoreBridge.putSnippet("hello", "Hi there")
        // Snippets stored in the core are applied, so "hello" expands to "Hi there".
        assertEquals("Hi there world", LocalStt.postProcessLocal("hello world"))
    }

    @Test
    fun meterLogsEachClip() {
        install(LocalStt.moonshineEntry())
        val dir = Files.createTempDirectory("clips").toFile()
        val good = File(dir, "good.wav").apply { writeBytes(app.assets.open(SampleSpeech.ES_ASSET).readBytes()) }
        val bad = File(dir, "bad.wav").apply { writeText("not a wav") }
        val intent = Intent(app, LocalSttMeterActivity::class.java)
            .putExtra("wavs", "${good.path},${dir.path}/missing.wav,,${bad.path}").putExtra("lang", "es")
        val activity = Robolectric.buildActivity(LocalSttMeterActivity::class.java, intent).create().get()
        // Polls until the activity finishes itself.
        waitFor { activity.isFinishing.takeIf { it } }
        assertTrue(logged("clip=good.wav") && logged("rtf="))
        assertTrue(logged("clip=${dir.path}/missing.wav missing"))
        assertTrue(logged("clip=bad.wav badwav"))
        assertTrue(logged("done clips=1"))
    }

    @Test
    fun localLlmGeneratesThroughEachRuntime() {
        val models = File(app.filesDir, "models").apply { mkdirs() }
        val task = File(models, "m.task").apply { writeText("weights") }
        val prompt = LocalLlmManager.buildPrompt("Clean it up.", "um so this is  a test")
        // Keep-warm of 60 s for asset "m" means the second generate must log that it reused the
        // loaded engine.
        LocalKeepWarm.writeKeepSecs(prefs, "llm", "m", 60)
        assertEquals("So this is a test.", LocalLlmManager.generate(task, prompt, context = app, assetId = "m"))
        LocalLlmManager.generate(task, prompt, context = app, assetId = "m")
        assertTrue(logged("keep: reusing resident engine"))
        assertTrue("the default generator loads the engine", LocalLlmManager.runSelfTest(task, "Clean it up.", context = app).passed)
        // The link must be a real symbolic link in the cache dir, named by xnnpackCacheName for
        // the task file.
        assertTrue(LocalLlmManager.ensureWeightCacheLink(app.cacheDir, models, task.name))
        assertTrue(Files.isSymbolicLink(File(app.cacheDir, LocalLlmManager.xnnpackCacheName(task.name)).toPath()))

        val lm = File(models, "n.litertlm").apply { writeText("weights") }
        // The .litertlm path with a think budget of 512 must collapse the spaces and capitalise.
        assertEquals("Hello world.", LocalLlmManager.generateLitertlm(lm, "Clean it up.", "hello   world", cacheDir = app.cacheDir, thinkBudget = 512))
        // A custom generator is passed in, and the excerpt is the generator's output for
        // SELFTEST_TRANSCRIPT.
        val selfTest = LocalLlmManager.runSelfTest(lm, "Clean it up.") { f, _ ->
            LocalLlmManager.generateLitertlm(f, "Clean it up.", LocalLlmManager.SELFTEST_TRANSCRIPT)
        }
        assertTrue(selfTest.passed)
        assertEquals("This is a test.", selfTest.excerpt)

        // deleteModel removes the task file and the partial ".part.m" file left under the asset
        // id.
        File(models, "m.task.part.m").writeText("partial")
        LocalLlmManager.deleteModel(task, listOf(LocalLlmManager.ModelAsset("m", "u", "s", 1)))
        assertFalse(task.exists() || File(models, "m.task.part.m").exists())
        // With the file gone, the self-test must fail and carry an error.
        val failed = LocalLlmManager.runSelfTest(task, "Clean it up.") { f, p -> LocalLlmManager.generate(f, p, context = app) }
        assertFalse(failed.passed)
        assertNotNull(failed.error)
    }
}
