/*
 * Plays a short acknowledge or reject tone, creating the generator lazily and dropping it after
 * any runtime error.
 */
package tr.com.pridafen

import android.media.AudioManager
import android.media.ToneGenerator

/** Short tones signalling whether a scanned code was found. */
class ScanSounds {
    private var generator: ToneGenerator? = null

    fun play(found: Boolean) {
        try {
            val tone = generator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 85).also { generator=it }
            // Stops any tone still playing before the new one starts.
            tone.stopTone()
            tone.startTone(
                if (found) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK,
                if (found) 160 else 350,
            )
        } catch (_: RuntimeException) { release() }
    }

    fun release() {
        try {
            generator?.release()
        } catch (_: RuntimeException) {}
        // Cleared even if release threw, so the next play builds a new generator.
        generator=null
    }
}
