package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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

class MainActivity : ComponentActivity() {
    /** Background work for the screen (core calls, probes); results come back on the UI thread. */
    val workers: ExecutorService = Executors.newCachedThreadPool()

    override fun onDestroy() {
        workers.shutdown()
        super.onDestroy()
    }

    companion object {
        @JvmStatic fun setPendingDeleteWord(state: MutableState<String>, word: String) { state.value = word }
        @JvmStatic fun setDefaultText(state: MutableState<String>, text: String) { state.value = text }
        @JvmStatic fun setPromptFailed(state: MutableState<Boolean>, failed: Boolean) { state.value = failed }
        @JvmStatic fun setSnipOld(state: MutableState<String>, trigger: String) { state.value = trigger }
        @JvmStatic fun setSnipDialog(state: MutableState<Pair<String, String>>, snip: Pair<String, String>) { state.value = snip }
        @JvmStatic fun setPendingDeleteSnippet(state: MutableState<String>, trigger: String) { state.value = trigger }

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
