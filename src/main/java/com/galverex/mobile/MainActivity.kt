package com.galverex.mobile

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Checks run in order, so a peer that is both trusted and pending lands in TRUSTED.
 */
internal fun peerBucket(
    trusted: Boolean, pending: Boolean, outgoing: Boolean, discovered: Boolean,
): PeerBucket = when {
    trusted -> PeerBucket.TRUSTED
    pending -> PeerBucket.INCOMING
    outgoing -> PeerBucket.WAITING
    discovered -> PeerBucket.NEARBY
    else -> PeerBucket.OTHER
}

/** The app's main screen: the floating mic switch, the dictionary, speech and cleanup
 *  providers with the local models, the devices that sync, and the history with its activity. */
class MainActivity : ComponentActivity() {
    /** Background work for the screen (core calls, probes); results come back on the UI thread. */
    val workers: ExecutorService = Executors.newCachedThreadPool()

    /** The selected tab; a download notification's EXTRA_TARGET opens its local model card. */
    internal val tab = mutableIntStateOf(TAB_SETUP)
    internal val target = mutableStateOf<String?>(null)
    /** Bumped on each resume so the screen re-reads permissions and services. */
    internal val resumes = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openTarget(intent)
        setContent { MaterialTheme { MainScreen(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTarget(intent)
    }

    private fun openTarget(i: Intent?) {
        when (i?.getStringExtra(ModelDownloadSchedule.EXTRA_TARGET)) {
            ModelDownloadSchedule.TARGET_STT -> { tab.intValue = TAB_STT; target.value = ModelDownloadSchedule.TARGET_STT }
            ModelDownloadSchedule.TARGET_LLM -> { tab.intValue = TAB_CLEANUP; target.value = ModelDownloadSchedule.TARGET_LLM }
        }
    }

    override fun onResume() {
        super.onResume()
        resumes.intValue++
        SyncService.promotePendingOnForeground(this)
    }

    override fun onDestroy() {
        workers.shutdown()
        super.onDestroy()
    }

    /** Runs [work] off the main thread and hands its result to [done] on it. */
    internal fun <T> background(work: () -> T, done: (T) -> Unit) {
        workers.execute {
            val r = work()
            runOnUiThread { done(r) }
        }
    }

    /** The app-side preferences that LocalStt and LocalKeepWarm keep. */
    internal fun statePrefs(): SharedPreferences = getSharedPreferences("mw_state", MODE_PRIVATE)

    /** Read-modify-write of the core's settings. */
    internal fun editSettings(change: (JSONObject) -> Unit): Result<Unit> =
        CoreBridge.getSettings().mapCatching { change(it); CoreBridge.putSettings(it).getOrThrow() }

    companion object {
        const val TAB_SETUP = 0
        const val TAB_DICT = 1
        const val TAB_STT = 2
        const val TAB_CLEANUP = 3
        const val TAB_DEVICES = 4
        const val TAB_HISTORY = 5
        const val TAB_ACTIVITY = 6

        /** The sherpa-onnx runtime is linked. */
        @JvmStatic fun sttRunnerSupported(): Boolean = LocalStt.SherpaRunner.isSupported()

        /** A local LLM runtime (MediaPipe or LiteRT-LM) loads. */
        @JvmStatic fun llmRunnerSupported(): Boolean =
            listOf("com.google.mediapipe.tasks.genai.llminference.LlmInference", "com.google.ai.edge.litertlm.Engine")
                .any { LocalStt.SherpaRunner.loadClass(it) != null }

        /** A pin that is not 64 hex digits, or is all zeros, stands for "no digest known yet". */
        @JvmStatic fun isPlaceholderSha(sha: String): Boolean =
            !KeystoreKey.isValidHexKey(sha) || sha.all { it == '0' }

        @JvmStatic fun llmTaskFileFor(filesDir: File, id: String, ext: String): File = File(File(filesDir, "models"), "$id.$ext")

        @JvmStatic fun llmTaskFileFor(filesDir: File, asset: LocalLlmManager.ModelAsset): File =
            llmTaskFileFor(filesDir, asset.id, LocalLlmManager.extForRuntime(asset.runtime))
    }
}
