/*
 * Binds the message at a given index in vm.messages to a MessageBubble. It also supplies callbacks
 * for opening a link and for starting or stopping text-to-speech. The speaking id, TTS engine and
 * voice error live in MutableState holders owned by the caller, so these callbacks write into
 * state the rest of the screen reads.
 */
package ru.ralbevel.student.ui.screens.chat

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.ralbevel.student.ui.screens.route.openExternal

internal class ChatMessageItemContent(
    private val vm: ChatViewModel,
    private val baseUrl: String,
    private val context: Context,
    private val speakingId: MutableState<Long?>,
    private val tts: MutableState<TextToSpeech?>,
    private val voiceError: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within the bounds of vm.messages.
        val msg = vm.messages[index]
        val currentSpeakingId = speakingId.value

        // Колбэки запоминаются, чтобы не пересоздавать их при каждой рекомпозиции.
        val onOpenUrl = remember(context) {
            { url: String -> openExternal(context, url) }
        }
        // With no keys, this lambda keeps the holders from the first composition. It reads
        // tts.value each time it is called, so a newer engine is still used.
        val onSpeak = remember {
            { message: ChatMessage -> speak(tts.value, { voiceError.value = it }, { speakingId.value = it }, message) }
        }
        val onStop = remember {
            {
                // If tts is null, stop is skipped, but the speaking id is still cleared so the
                // bubble leaves its speaking state.
                tts.value?.stop()
                speakingId.value = null
            }
        }

        MessageBubble(
            message = msg,
            baseUrl = baseUrl,
            speakingId = currentSpeakingId,
            onOpenVideo = onOpenUrl,
            onSpeak = onSpeak,
            onStop = onStop,
        )
    }
}
