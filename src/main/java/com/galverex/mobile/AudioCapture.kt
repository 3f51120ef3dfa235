package com.galverex.mobile

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Microphone capture via AudioRecord (16-bit PCM mono, 16 kHz by default). Delivers raw chunks
 * through [onPcm] and per-buffer peak levels through [onLevel].
 */
class AudioCapture(
    private val sampleRate: Int = 16000,
    var onPcm: ((ShortArray, Int) -> Unit)? = null,
    var onError: ((String) -> Unit)? = null,
    // Normalized peak 0..1 per buffer. null = no level reporting.
    var onLevel: ((Float) -> Unit)? = null,
) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    @Volatile var running = false
        private set

    // Capture rate in Hz.
    val actualRate: Int get() = sampleRate

    /** Returns false (onError called) on failure, e.g. mic permission denied or init error. */
    fun start(): Boolean {
        // A second start while already running is a no-op that still reports success.
        if (running) return true
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when this rate and format pair is
        // unsupported.
        if (minBuf <= 0) { onError?.invoke("mic unavailable on this device"); return false }
        return try {
            // Four times the minimum buffer gives slack when the capture thread reads late.
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4,
            )
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); onError?.invoke("mic init failed"); return false }
            record = rec
            // Set before the thread starts, because the loop exits as soon as it reads false.
            running = true
            rec.startRecording()
            thread = Thread({
                val buf = ShortArray(2048)
                while (running) {
                    // A negative count or a read exception ends the loop, while zero just reads
                    // again.
                    val n = try { rec.read(buf, 0, buf.size) } catch (e: Exception) { break }
                    if (n > 0) {
                        // The same buf is refilled on the next read. Only the first n samples are
                        // valid, so a callback that keeps them must copy.
                        try { onPcm?.invoke(buf, n) } catch (_: Exception) {}
                        // Peak amplitude for the level callback.
                        try {
                            var peak = 0
                            for (i in 0 until n) { val a = kotlin.math.abs(buf[i].toInt()); if (a > peak) peak = a }
                            // abs(-32768) is 32768, so full scale maps to 1.0, and a peak of 16384
                            // gives 0.5.
                            onLevel?.invoke((peak / 32768f).coerceIn(0f, 1f))
                        } catch (_: Exception) {}
                    } else if (n < 0) break
                }
            }, "mw-capture")
            thread!!.start()
            // Open a core utterance at the capture rate.
            CoreBridge.startUtterance(sampleRate)
            true
        } catch (e: SecurityException) {
            stop(); onError?.invoke("mic permission denied"); false
        } catch (e: Exception) {
            stop(); onError?.invoke("mic start: ${e.message}"); false
        }
    }

    fun stop() {
        // The loop exits after its current read. join waits at most 1 s before the record is
        // stopped and released.
        running = false
        try { thread?.join(1000) } catch (_: Exception) {}
        thread = null
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        record = null
    }
}
