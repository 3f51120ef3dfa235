/*
 * Stand-in for sherpa-onnx (the on-device STT engine, not served for the JVM): the recognizers,
 * configs, streams and results that LocalStt.SherpaRunner calls, with just those members. It
 * checks the model files its config names (a missing one fails as sherpa would, at construction)
 * and reads the tokens file; the text is computed from the samples: each run of speech becomes
 * one token of the model's vocabulary, picked by the run's length and loudness.
 */
package com.k2fsa.sherpa.onnx

import java.io.File

class FeatureConfig {
    var sampleRate: Int = 16000
    var featureDim: Int = 80
}

class OfflineMoonshineModelConfig {
    var encoder: String = ""
    var mergedDecoder: String = ""
}

class OfflineWhisperModelConfig {
    var encoder: String = ""
    var decoder: String = ""
    var language: String = ""
    var task: String = "transcribe"
    var tailPaddings: Int = 1000
    var enableTokenTimestamps: Boolean = false
    var enableSegmentTimestamps: Boolean = false
}

/**
 * numThreads and provider are never read in this stub, whereas sherpa-onnx runs its models with
 * them.
 */
class OfflineModelConfig {
    var moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig()
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig()
    var numThreads: Int = 1
    var provider: String = "cpu"
    var tokens: String = ""
}

class OfflineRecognizerConfig {
    var featConfig: FeatureConfig = FeatureConfig()
    var modelConfig: OfflineModelConfig = OfflineModelConfig()
    var decodingMethod: String = "greedy_search"
    var maxActivePaths: Int = 4
}

class OnlineTransducerModelConfig {
    var encoder: String = ""
    var decoder: String = ""
    var joiner: String = ""
}

class OnlineModelConfig {
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig()
    var tokens: String = ""
    var provider: String = "cpu"
}

class OnlineRecognizerConfig {
    var featConfig: FeatureConfig = FeatureConfig()
    var modelConfig: OnlineModelConfig = OnlineModelConfig()
    var decodingMethod: String = "greedy_search"
    var maxActivePaths: Int = 4
}

/** The shared decoder: model files checked, vocabulary loaded, speech runs turned into tokens. */
internal class StubModel(files: List<String>, tokens: String) {
    private val vocab: List<String>

    init {
        for (f in files + tokens) require(f.isNotEmpty() && File(f).isFile) { "model file not found: '$f'" }
        vocab = File(tokens).readLines().map { it.trim().substringBefore(' ').removePrefix("▁") }
            .filter { it.length > 1 && it.all(Char::isLetter) }
        require(vocab.isNotEmpty()) { "no word tokens in $tokens" }
    }

    fun decode(samples: FloatArray, sampleRate: Int): String {
        val frame = (sampleRate / 50).coerceAtLeast(1)
        val words = mutableListOf<String>()
        var run = 0
        var loud = 0.0
        var gap = 0
        fun emit() {
            if (run >= 3) words += vocab[((run * 31 + (loud * 100).toInt()) % vocab.size + vocab.size) % vocab.size]
            run = 0; loud = 0.0
        }
        var i = 0
        while (i < samples.size) {
            val end = minOf(i + frame, samples.size)
            var sum = 0.0
            for (j in i until end) sum += samples[j] * samples[j]
            val rms = kotlin.math.sqrt(sum / (end - i))
            if (rms >= 0.02) { run++; loud = maxOf(loud, rms); gap = 0 } else if (++gap >= 4) emit()
            i = end
        }
        emit()
        return words.joinToString(" ")
    }
}

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var decoded = ""
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples; this.sampleRate = sampleRate }
    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizerResult(val text: String)

/**
 * The asset manager is ignored in this stub, so model paths are always checked as files on disk,
 * whereas sherpa-onnx loads them from the app's assets when one is given.
 */
class OfflineRecognizer(assetManager: Any?, config: OfflineRecognizerConfig) {
    private val model: StubModel = config.modelConfig.let { m ->
        val files = if (m.whisper.encoder.isNotEmpty()) listOf(m.whisper.encoder, m.whisper.decoder)
        else listOf(m.moonshine.encoder, m.moonshine.mergedDecoder)
        StubModel(files, m.tokens)
    }
    private var released = false

    fun createStream(): OfflineStream { check(!released) { "recognizer released" }; return OfflineStream() }
    fun decode(stream: OfflineStream) { stream.decoded = model.decode(stream.samples, stream.sampleRate) }
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.decoded)
    fun release() { released = true }
}

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var pending = 0
    internal var finished = false
    internal var text = ""
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples; this.sampleRate = sampleRate; pending += samples.size
    }
    fun inputFinished() { finished = true }
    fun release() { samples = FloatArray(0) }
}

class OnlineRecognizerResult(val text: String, val tokens: Array<String>)

class OnlineRecognizer(assetManager: Any?, config: OnlineRecognizerConfig) {
    private val model = config.modelConfig.let { m ->
        StubModel(listOf(m.transducer.encoder, m.transducer.decoder, m.transducer.joiner), m.tokens)
    }

    /**
     * Hotwords are ignored in this stub, unlike sherpa-onnx, which can bias decoding toward them.
     */
    fun createStream(hotwords: String): OnlineStream = OnlineStream()
    /** Ready while a chunk (0.1 s) of accepted audio, or any after input finished, is undecoded. */
    fun isReady(stream: OnlineStream): Boolean = stream.pending >= stream.sampleRate / 10 || (stream.finished && stream.pending > 0)
    fun decode(stream: OnlineStream) {
        stream.pending = (stream.pending - stream.sampleRate / 10).coerceAtLeast(0)
        stream.text = model.decode(stream.samples.copyOf(stream.samples.size - stream.pending), stream.sampleRate)
    }
    fun isEndpoint(stream: OnlineStream): Boolean = stream.finished && stream.pending == 0
    fun getResult(stream: OnlineStream): OnlineRecognizerResult =
        OnlineRecognizerResult(stream.text, stream.text.split(' ').filter { it.isNotEmpty() }.toTypedArray())
    /**
     * Frees nothing in this stub, unlike sherpa-onnx, which frees the native recognizer.
     */
    fun release() {}
}
