/*
 * Renders the instructor chat screen: a header, a scrolling message list with an empty-state block
 * of quick questions, and an input bar with microphone and send buttons. ChatScreen keeps the UI
 * state (typed text, listening flag, voice error, recognizer, speech engine, id of the message
 * being spoken) in remembered MutableState holders and hands getter and setter lambdas to the
 * top-level helpers startListening, stopListening and speak, so those helpers hold no Compose
 * state of their own. Voice input runs from a mic tap through a permission check or request into
 * startListening, whose recognizer listener passes the first trimmed non-blank result to vm.send.
 * The speech engine is built in a DisposableEffect and stored in ttsState only after it reports
 * SUCCESS, and speak reads it from there. MessageBubble draws user messages on the right and other
 * messages with an avatar, video cards and a listen/stop toggle driven by the speaking id.
 */
package ru.ralbevel.student.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Help
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlin.jvm.internal.Ref
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.model.ChatVideo
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed

/**
 * Shown as tappable chips only in the empty-state block. chunked(2) lays them out two per row, so
 * these 4 entries give 2 rows. An odd count would leave a last row with one chip, which weight(1f)
 * stretches to the full width.
 */
internal val QUICK_QUESTIONS = listOf(
    "Как проехать перекрёсток?",
    "Что значит «уступить дорогу»?",
    "Сколько ошибок можно на экзамене?",
    "Разбери мою ошибку",
)

/**
 * onBack is passed straight to the header. The repository is used only to build the view model
 * factory.
 */
@Composable
fun ChatScreen(repo: StudentRepository, onBack: () -> Unit) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner when there is
    // one, so the factory, and the repo passed to it, are used only on first creation.
    val vm: ChatViewModel = viewModel(factory = ChatViewModel.factory(repo))
    val baseUrl = LocalBaseUrl.current
    val context = LocalContext.current
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // The next states are kept as MutableState objects as well as delegated vars. The holders
    // themselves go to the dispose helper, the speech listener and the message item content, and
    // the delegates give short reads and writes inside this function.
    val isListeningState = remember { mutableStateOf(false) }
    var isListening by isListeningState
    val voiceErrorState = remember { mutableStateOf<String?>(null) }
    var voiceError by voiceErrorState
    val speechRecognizerState = remember { mutableStateOf<SpeechRecognizer?>(null) }
    var speechRecognizer by speechRecognizerState
    val ttsState = remember { mutableStateOf<TextToSpeech?>(null) }
    var tts by ttsState
    // Holds the id of the message being spoken, or null. It has no delegate because this function
    // never reads it directly and only passes the holder on.
    val speakingIdState = remember { mutableStateOf<Long?>(null) }

    // The callback runs after the user answers the system permission dialog. On a grant it starts
    // listening at once, so the user does not have to tap the mic a second time.
    val requestMicrophone = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Listening starts right after the user grants access. The clearInput lambda clears the
            // text field, and it runs only when recognition returns non-blank text.
            startListening(
                context = context,
                setVoiceError = { voiceError = it },
                currentRecognizer = { speechRecognizer },
                setRecognizer = { speechRecognizer = it },
                setListening = { isListening = it },
                vm = vm,
                clearInput = { input = "" },
            )
        } else {
            voiceError = "Без доступа к микрофону голосовой ввод недоступен."
        }
    }

    // Runs on first composition and again whenever the context changes. The engine built here is
    // the only one that gets stored in ttsState.
    DisposableEffect(context) {
        // A Ref holder is used because the init callback needs the engine that is still being
        // constructed, and a plain val cannot be read inside its own initializer.
        val engine = Ref.ObjectRef<TextToSpeech?>()
        engine.element = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The ?.let skips the setup if the callback fires before element has been
                // assigned.
                engine.element?.let {
                    // A missing or unsupported Russian voice only sets an error. The engine is
                    // still stored below, so speak is not blocked by this.
                    val result = it.setLanguage(Locale("ru", "RU"))
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        voiceError = "Русская озвучка не установлена. Включите её в настройках Android."
                    }
                    // The progress listener gets the speaking-id holder, which lets utterance
                    // progress update which bubble shows Stop.
                    it.setOnUtteranceProgressListener(ChatSpeechListener(speakingIdState))
                    tts = it
                }
            } else {
                // Any status other than SUCCESS leaves tts null, so every later speak call returns
                // early with its loading message.
                voiceError = "Озвучка недоступна на этом устройстве."
            }
        }
        // This is keyed on context: a new context shuts this engine down before another is built.
        // The recognizer is stopped and destroyed here too, so leaving the screen mid-listening
        // frees the microphone.
        TtsDisposableEffect(engine, ttsState, speechRecognizerState, isListeningState)
    }

    // Keep the newest message (or the loading/error row) in view.
    LaunchedEffect(vm.messages.size, vm.loading, vm.error, voiceError) {
        // Picks the last row to scroll to. With 5 messages and loading true, lastIndex 4 plus 1
        // gives index 5, which is the typing row. With no messages and no extra row, -1 is coerced
        // to 0. The index math depends on the item order in the list below.
        val extraRow = if (vm.loading || vm.error != null) 1 else 0
        // The empty-state block and the trailing spacer come after these rows and are never the
        // scroll target.
        listState.animateScrollToItem((vm.messages.lastIndex + extraRow).coerceAtLeast(0))
    }

    // imePadding lifts the whole column, and with it the input bar, above the keyboard. The list's
    // weight(1f) gives it whatever height is left.
    Column(Modifier.fillMaxSize().background(VectorBg).imePadding()) {
        DarkHeader(
            title = "AI-инструктор",
            subtitle = "Онлайн-помощник по ПДД",
            onBack = onBack,
            trailing = {
                Icon(
                    Icons.Rounded.AutoAwesome,
                    null,
                    tint = Color(0xFFFFDADF),
                    modifier = Modifier.size(24.dp),
                )
            },
        )

        // Item order matters for the scroll index above: messages first, then the typing row, then
        // the error row, then the empty-state block, then a spacer.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // No key is given, so items are identified by position. A new content object is built
            // for each item on every composition.
            items(vm.messages.size) { index ->
                with(ChatMessageItemContent(vm, baseUrl, context, speakingIdState, ttsState, voiceErrorState)) { Content(index) }
            }
            // The typing row and the error row can both appear at once. The scroll effect still
            // adds only 1 for them.
            if (vm.loading) item { TypingIndicator() }
            if (vm.error != null) item { with(ChatErrorFooter(vm)) { Content() } }
            // A list with one message still counts as empty, so the quick questions stay visible
            // until a second message arrives or a reply starts loading.
            if (vm.messages.size <= 1 && !vm.loading) item {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(18.dp))
                    Box(
                        Modifier.size(54.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFFFFDADF)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.AutoAwesome, null, tint = VectorRed, modifier = Modifier.size(28.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("Чем помочь?", color = VectorInk, fontSize = 15.sp, style = MaterialTheme.typography.labelLarge)
                    Text(
                        "Выберите вопрос или напишите свой.",
                        color = VectorMuted,
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    QUICK_QUESTIONS.chunked(2).forEach { pair ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            pair.forEach { question ->
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(15.dp))
                                        .background(Color.White)
                                        .clickable { vm.send(question) }
                                        .padding(horizontal = 11.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Rounded.Help, null, tint = VectorRed, modifier = Modifier.size(13.dp))
                                    Spacer(Modifier.width(7.dp))
                                    Text(question, color = VectorInk, fontSize = 10.5.sp, style = MaterialTheme.typography.labelSmall, lineHeight = 14.sp)
                                }
                            }
                        }
                    }
                }
            }
            // A trailing spacer item that adds a little extra space after the last row.
            item { Spacer(Modifier.height(2.dp)) }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The voice error sits above the input row. A mic tap clears it, and so does the start
            // of each listening attempt.
            voiceError?.let {
                Text(
                    it,
                    color = VectorRed,
                    fontSize = 10.5.sp,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
            }
            // This label follows isListening, which the recognizer callbacks turn on and off.
            if (isListening) {
                Text(
                    "Слушаю… скажите вопрос",
                    color = VectorRed,
                    fontSize = 10.5.sp,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // The permission is read during composition, and the click lambda uses the value
                // from the latest composition. After a grant, the launcher callback starts
                // listening by itself, so it does not depend on this value.
                val hasMicPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(if (isListening) VectorRed else Color(0xFFF1F2F4))
                        .clickable {
                            voiceError = null
                            // The branches are checked in order. An active session is always
                            // stopped first, then listening starts if the permission is held;
                            // otherwise the permission is requested.
                            when {
                                isListening -> stopListening(
                                    recognizer = speechRecognizer,
                                    setListening = { isListening = it },
                                    clear = { speechRecognizer = null },
                                )
                                hasMicPermission -> startListening(
                                    context = context,
                                    setVoiceError = { voiceError = it },
                                    currentRecognizer = { speechRecognizer },
                                    setRecognizer = { speechRecognizer = it },
                                    setListening = { isListening = it },
                                    vm = vm,
                                    clearInput = { input = "" },
                                )
                                else -> requestMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Mic,
                        "Голосовой ввод",
                        tint = if (isListening) Color.White else VectorMuted,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Spacer(Modifier.width(7.dp))
                // The field grows up to 4 lines and then scrolls inside itself.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Спросите AI-инструктора…", fontSize = 11.sp) },
                    singleLine = false,
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFFF5F6F8),
                        unfocusedContainerColor = Color(0xFFF5F6F8),
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        cursorColor = VectorRed,
                    ),
                )
                Spacer(Modifier.width(7.dp))
                // Send is disabled for blank or whitespace-only text and while a reply is loading.
                // This check applies only to this button.
                val canSend = input.isNotBlank() && !vm.loading
                // Sends the input as typed, without trimming, and clears the field in the same
                // click.
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(if (canSend) VectorRed else VectorRed.copy(alpha = 0.35f))
                        .clickable(enabled = canSend) { vm.send(input); input = "" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Send, "Отправить", tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/**
 * Callers invoke this only when RECORD_AUDIO is granted. The steps are: clear the error, check
 * that a recognition service exists, release any previous recognizer, create and wire a new one,
 * store it, start it, and mark listening. If no recognition service exists, it only sets an error
 * and creates nothing.
 */
private fun startListening(
    context: Context,
    setVoiceError: (String?) -> Unit,
    currentRecognizer: () -> SpeechRecognizer?,
    setRecognizer: (SpeechRecognizer?) -> Unit,
    setListening: (Boolean) -> Unit,
    vm: ChatViewModel,
    clearInput: () -> Unit,
) {
    setVoiceError(null)
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        setVoiceError("На телефоне нет сервиса распознавания речи. Установите Google или введите текст.")
        return
    }
    // Release any recognizer that is still active before starting a new one.
    stopListening(
        recognizer = currentRecognizer(),
        setListening = setListening,
        clear = { setRecognizer(null) },
    )
    // Callers run this from click handlers or the permission result callback, so it is called on
    // the main thread, as SpeechRecognizer requires.
    val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer.setRecognitionListener(object : RecognitionListener {
        // The listening flag is set both here and right after startListening. The UI therefore
        // reacts at once, and the callback confirms it when the service becomes ready.
        override fun onReadyForSpeech(params: Bundle?) { setListening(true) }
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() { setListening(false) }
        // Maps the error code to a message, then releases the recognizer. For example,
        // ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT share the "not heard" text, while unlisted codes
        // get the generic text.
        override fun onError(error: Int) {
            setListening(false)
            setVoiceError(
                when (error) {
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_NETWORK -> "Распознавание не добралось до сервера. Проверьте интернет."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_NO_MATCH -> "Не расслышал. Нажмите микрофон и повторите."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Разрешите приложению доступ к микрофону в настройках."
                    else -> "Не получилось распознать речь. Попробуйте ещё раз."
                },
            )
            // The recognizer is read through currentRecognizer() rather than the local val, so
            // whatever is stored in state at that moment is the one destroyed.
            stopListening(
                recognizer = currentRecognizer(),
                setListening = setListening,
                clear = { setRecognizer(null) },
            )
        }
        // Takes only the first candidate, which is the only one requested through
        // EXTRA_MAX_RESULTS. The recognizer is released before sending. A null or blank result
        // ends the session without sending anything and without showing an error.
        override fun onResults(results: Bundle?) {
            setListening(false)
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
            stopListening(
                recognizer = currentRecognizer(),
                setListening = setListening,
                clear = { setRecognizer(null) },
            )
            if (!text.isNullOrBlank()) {
                // Any typed text is cleared so that the voice question replaces it and is not left
                // in the field.
                clearInput()
                vm.send(text)
            }
        }
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })
    // The recognizer is stored before it starts, so a stop tap or the dispose step can reach and
    // destroy it while it is listening.
    setRecognizer(recognizer)
    // Asks for free-form Russian recognition with one result and no partial results, which is why
    // onPartialResults does nothing.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Спросите AI-инструктора")
    }
    recognizer.startListening(intent)
    setListening(true)
}

/**
 * Stops and destroys the recognizer, then drops the reference through clear() so a destroyed
 * instance is never reused. It also resets the flag. With a null recognizer, it only clears the
 * reference and the flag, so calling it twice does no harm.
 */
internal fun stopListening(
    recognizer: SpeechRecognizer?,
    setListening: (Boolean) -> Unit,
    clear: () -> Unit,
) {
    recognizer?.stopListening()
    recognizer?.destroy()
    clear()
    setListening(false)
}

/**
 * If no engine is ready yet, it reports an error and returns. Otherwise it halts the current
 * utterance, marks this message as speaking before speech starts so its button flips to Stop at
 * once, and queues the cleaned text with QUEUE_FLUSH.
 */
internal fun speak(
    tts: TextToSpeech?,
    setVoiceError: (String?) -> Unit,
    setSpeakingId: (Long?) -> Unit,
    message: ChatMessage,
) {
    if (tts == null) {
        setVoiceError("Озвучка ещё загружается, попробуйте через секунду.")
        return
    }
    tts.stop()
    setSpeakingId(message.id)
    // Drop markdown symbols so they are not read aloud.
    val clean = message.text.replace(Regex("[*#`_>]"), "")
    // The utterance id embeds the message id, so message 42 is spoken as "msg-42".
    tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "msg-${message.id}")
}

/**
 * A red circle with a white icon, used by both the assistant bubble and the typing row.
 */
@Composable
private fun Avatar() {
    Box(
        Modifier.size(30.dp).clip(CircleShape).background(VectorRed),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(15.dp))
    }
}

// The row shown while a reply loads.
@Composable
private fun TypingIndicator() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Avatar()
        Spacer(Modifier.width(8.dp))
        Text(
            "Инструктор печатает…",
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp))
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            color = VectorMuted,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * User messages are right-aligned red bubbles up to 290dp wide. Other messages get an avatar, a
 * white bubble up to 300dp wide, any video cards, and a listen toggle. The 5dp corner is on the
 * side facing the speaker.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    baseUrl: String,
    speakingId: Long?,
    onOpenVideo: (String) -> Unit,
    onSpeak: (ChatMessage) -> Unit,
    onStop: () -> Unit,
) {
    if (message.fromUser) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(
                message.text,
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 5.dp, bottomEnd = 18.dp, bottomStart = 18.dp))
                    .background(VectorRed)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 20.sp,
            )
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Avatar()
            Spacer(Modifier.width(8.dp))
            Column(
                Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                Text(message.text, color = VectorInk, fontSize = 13.5.sp, style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
                message.videos.forEach { video ->
                    Spacer(Modifier.height(9.dp))
                    ChatVideoCard(video, baseUrl, onOpenVideo)
                }
                // Only non-user messages get this toggle. It shows Stop for the message whose id
                // equals speakingId; because that is a single value, at most one bubble shows Stop
                // at a time.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color(0xFFF3F4F6))
                            .clickable { if (speakingId == message.id) onStop() else onSpeak(message) }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = if (speakingId == message.id) Icons.Rounded.Stop else Icons.Rounded.VolumeUp,
                                contentDescription = if (speakingId == message.id) "Остановить озвучку" else "Прослушать ответ",
                                tint = VectorRed,
                                modifier = Modifier.size(13.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = if (speakingId == message.id) "Стоп" else "Прослушать",
                                color = VectorRed,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatVideoCard(video: ChatVideo, baseUrl: String, onOpen: (String) -> Unit) {
    // If the video URL cannot be made absolute, the card renders nothing. The thumbnail is
    // optional.
    val url = absoluteUrl(video.url, baseUrl) ?: return
    val thumb = absoluteUrl(video.thumb, baseUrl)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VectorBg)
            .clickable { onOpen(url) }
            .padding(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(width = 64.dp, height = 46.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(VectorInk),
            contentAlignment = Alignment.Center,
        ) {
            // Without a thumbnail, the dark box shows only the play badge. The badge comes after
            // the image in the Box, so it is drawn on top of it.
            if (thumb != null) NetworkImage(url = thumb, modifier = Modifier.fillMaxSize())
            Box(
                Modifier.size(22.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.PlayArrow, null, tint = Color.White, modifier = Modifier.size(13.dp))
            }
        }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            // A null or blank title falls back to a fixed label. The description is shown only
            // when it is non-blank. Both are capped at 2 lines.
            Text(
                text = video.title?.takeIf { it.isNotBlank() } ?: "Видео",
                color = VectorInk,
                fontSize = 11.5.sp,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
            )
            video.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = VectorMuted, fontSize = 10.sp, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
    }
}
