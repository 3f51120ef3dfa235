package com.galverex.mobile

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * Device meter for the local STT path. Decodes WAV clips through [LocalStt.transcribe] and logs
 * loadMs/decodeMs/audioSecs/rtf/chunks and the transcript per clip to logcat under MW_METER.
 *
 * Drive on a device:
 *   adb shell am start -n com.galverex.mobile/.LocalSttMeterActivity --es wavs /data/local/tmp/clip.wav --es lang en
 *   adb logcat -s MW_METER
 *
 * Extras: --es wavs <path>[,<path>...] (WAV PCM16; other rates are resampled to 16 kHz),
 * --es lang <code> (default en).
 */
class LocalSttMeterActivity : Activity() {

    /**
     * Runs on a background thread because transcription blocks. The model is unloaded and the
     * activity finishes however the run ends.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread {
            try {
                runMeter()
            } catch (e: Exception) {
                // Only the message is logged. A clip failure stops the remaining clips.
                Log.i("MW_METER", "error ${e.message}")
            } finally {
                LocalStt.unload()
                finish()
            }
        }.start()
    }

    private fun runMeter() {
        // A blank or absent lang falls back to "en".
        val lang = intent.getStringExtra("lang")?.takeIf { it.isNotBlank() } ?: "en"
        // Comma-separated paths. Empty pieces are dropped, so "a.wav,,b.wav" gives two clips.
        val wavs = (intent.getStringExtra("wavs") ?: "").split(",").filter { it.isNotBlank() }
        Log.i("MW_METER", "packAvailable=${LocalStt.isAvailable(filesDir)} filesDir=$filesDir")
        if (wavs.isEmpty()) { Log.i("MW_METER", "done clips=0"); return }
        var clips = 0
        for (path in wavs) {
            val f = File(path)
            if (!f.isFile) { Log.i("MW_METER", "clip=$path missing"); continue }
            val audio = readMono16k(f)
            if (audio == null) { Log.i("MW_METER", "clip=${f.name} badwav"); continue }
            // The samples are mono at 16 kHz, so 48000 samples give 3.00 s.
            val audioSecs = audio.size / 16000.0
            val t0 = SystemClock.elapsedRealtime()
            val r = LocalStt.transcribe(this, audio, 16000, lang)
            val wallMs = SystemClock.elapsedRealtime() - t0
            if (r == null) { Log.i("MW_METER", "clip=${f.name} localMiss"); continue }
            // Real-time factor is wall time over audio time. 3000 ms for a 10 s clip gives 0.300.
            // The 0.01 s floor prevents dividing by zero on an empty clip.
            val rtf = (wallMs / 1000.0) / audioSecs.coerceAtLeast(0.01)
            // The logged time covers the whole transcribe call, including any model load reported
            // as loadMs.
            Log.i("MW_METER", "clip=${f.name} loadMs=${r.loadMs} decodeMs=${r.decodeMs} " + "audioSecs=%.2f rtf=%.3f chunks=${r.chunks} chars=%d".format(audioSecs, rtf, r.text.length))
            // Full text, logged in 400-char parts.
            r.text.replace('\n', ' ').chunked(400).forEachIndexed { i, part ->
                Log.i("MW_METER", "cliptext=${f.name} part=$i text=$part")
            }
            clips++
        }
        Log.i("MW_METER", "done clips=$clips")
    }

    /** WAV PCM16 -> ShortArray @16 kHz mono (downmix; nearest-neighbour resample if not 16 kHz). */
    private fun readMono16k(f: File): ShortArray? {
        val b = f.readBytes()
        if (b.size < 44 || b[0] != 'R'.code.toByte()) return null
        // Little-endian read. Bytes 0x10, 0x00 give 16.
        fun u16(o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
        fun u32(o: Int) = u16(o) or (u16(o + 2) shl 16)
        // Only PCM (format 1) with 16 bits per sample is accepted. Other formats return null.
        if (u16(20) != 1 || u16(34) != 16) return null
        val channels = u16(22)
        val rate = u32(24)
        // Chunks are walked from offset 12, just past the RIFF header, until "data" is found.
        var dataOff = -1; var dataLen = 0; var p = 12
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.US_ASCII); val len = u32(p + 4)
            if (id == "data") { dataOff = p + 8; dataLen = len; break }
            p += 8 + len
        }
        if (dataOff < 0) return null
        // A frame holds one sample per channel. 8000 data bytes in stereo give 2000 frames.
        val frames = (dataLen / 2) / channels.coerceAtLeast(1)
        val mono = ShortArray(frames)
        for (i in 0 until frames) {
            var acc = 0
            for (c in 0 until channels) {
                val idx = dataOff + (i * channels + c) * 2
                // The high byte keeps its sign, so toShort yields the signed 16-bit sample.
                if (idx + 1 < b.size) acc += (((b[idx].toInt() and 0xff) or (b[idx + 1].toInt() shl 8)).toShort()).toInt()
            }
            mono[i] = (acc / channels).toShort()
        }
        if (rate == 16000) return mono
        // Nearest-neighbour mapping. At 44100 Hz the ratio is about 0.363, so output sample 1
        // takes source frame 2.
        val ratio = 16000.0 / rate
        val out = ShortArray((frames * ratio).toInt())
        for (i in out.indices) {
            val src = (i / ratio).toInt().coerceIn(0, frames - 1)
            out[i] = mono[src]
        }
        return out
    }
}
