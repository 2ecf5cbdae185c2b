package ru.ralbevel.student.ui.screens.chat

import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class TtsDisposableEffect(
    private final val engine: Ref.ObjectRef<TextToSpeech?>,
    private final val ttsDelegate: MutableState<TextToSpeech?>,
    private final val speechRecognizerDelegate: MutableState<SpeechRecognizer?>,
    private final val isListeningDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    // Releases the speech engine and stops recognition when the screen leaves composition.
    override fun dispose() {
        // Current speech is halted before shutdown releases the engine.
        engine.element?.stop()
        engine.element?.shutdown()
        // Clearing the state keeps later code from reusing the shut-down engine.
        ttsDelegate.value = null
        stopListening(speechRecognizerDelegate.value, { isListeningDelegate.value = it }, { speechRecognizerDelegate.value = null })
    }
}
