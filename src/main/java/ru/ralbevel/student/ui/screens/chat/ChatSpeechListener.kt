/*
 * Listens to text-to-speech progress. The utteranceId argument is ignored, so any utterance that
 * finishes or fails clears the shared speakingId.
 */
package ru.ralbevel.student.ui.screens.chat

import android.speech.tts.UtteranceProgressListener

import androidx.compose.runtime.MutableState

/** Сбрасывает [speakingId], когда TTS закончил (или упал) произносить сообщение. */
internal class ChatSpeechListener(
    private val speakingId: MutableState<Long?>,
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {
    }

    override fun onDone(utteranceId: String?) {
        speakingId.value = null
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        // Only the deprecated one-argument onError is overridden. The platform's two-argument
        // onError calls it by default.
        speakingId.value = null
    }
}
