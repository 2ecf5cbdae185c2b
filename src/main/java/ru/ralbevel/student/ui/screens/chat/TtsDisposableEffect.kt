/*
 * Compose calls this when the owning effect leaves composition. It shuts the text-to-speech engine
 * from the shared Ref, clears its state, and then ends recognition through stopListening.
 */
package ru.ralbevel.student.ui.screens.chat

import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class TtsDisposableEffect(
    private val engine: Ref.ObjectRef<TextToSpeech?>,
    private val ttsState: MutableState<TextToSpeech?>,
    private val speechRecognizerState: MutableState<SpeechRecognizer?>,
    private val isListeningState: MutableState<Boolean>,
) : DisposableEffectResult {
    // Releases the speech engine and stops recognition when the screen leaves composition.
    override fun dispose() {
        // Stopping before shutdown halts any speech in progress, and the null-safe calls make both
        // steps no-ops if no engine was created.
        engine.element?.stop()
        engine.element?.shutdown()
        ttsState.value = null
        stopListening(speechRecognizerState.value, { isListeningState.value = it }, { speechRecognizerState.value = null })
    }
}
