/*
 * Renders the student profile screen from a ProfileViewModel: a header, then a loading, error or
 * content state, then up to three modal dialogs drawn after the main column. The content lists
 * study data, setting actions and a logout row, and the small private composables below build the
 * rows, dividers and the hero card. Dialog visibility and the green notice banner live in local
 * remembered flags, while loading, saving, profile data and per-action errors come from the view
 * model. Name and password changes go through the view model with a success lambda, and only that
 * lambda closes the dialog and sets the banner text.
 */
package ru.ralbevel.student.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.StudentProfile
import ru.ralbevel.student.push.showLocalNotification
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.LocalTenantCity
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft
import ru.ralbevel.student.util.formatDateLong
import ru.ralbevel.student.util.studyStatusLabel

@Composable
fun ProfileScreen(
    repo: StudentRepository,
    onOpenNotifications: () -> Unit,
    onOpenChat: () -> Unit,
    onLogout: () -> Unit,
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory built from repo is used only the first time; later recompositions with a different
    // repo reuse the existing view model.
    val vm: ProfileViewModel = viewModel(factory = ProfileViewModel.factory(repo))
    val baseUrl = LocalBaseUrl.current
    val city = LocalTenantCity.current
    val context = LocalContext.current

    // These flags are remembered per composition, so they reset when the screen leaves
    // composition; each dialog below is shown only while its flag is true.
    var showEditName by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    // Holds the success text for the banner; in this screen it is only ever set to a non-null
    // message, so once shown the banner stays until the composable is disposed.
    var noticeMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VectorBg)
    ) {
        DarkHeader(
            title = "Профиль",
            subtitle = "Личный кабинет · $city",
            showLogo = true,
            trailing = {
                IconButton(onClick = { showLogout = true }) {
                    Icon(Icons.Rounded.Lock, null, tint = Color.White, modifier = Modifier.size(22.dp))
                }
            }
        )
        // Order matters: loading wins over an error, and an error wins over a missing profile, so
        // a stale error is hidden while a reload is running.
        when {
            vm.loading -> LoadingBox(text = "Загружаем профиль…")
            // Retry and the missing-profile case both call the same load method on the view model.
            vm.error != null -> ErrorBox(vm.error.orEmpty(), onRetry = vm::load)
            vm.profile == null -> ErrorBox("Профиль не найден", onRetry = vm::load)
            else -> {
                // The earlier branch already handled a null profile, so the non-null assertion
                // holds within this recomposition.
                val profile = vm.profile!!
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (noticeMessage != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(VectorGreenSoft)
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.VerifiedUser, contentDescription = null, modifier = Modifier.size(17.dp), tint = VectorGreen)
                            Spacer(Modifier.width(8.dp))
                            Text(noticeMessage.orEmpty(), color = VectorGreen, style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    ProfileHero(profile)

                    SectionLabel("Данные обучения")
                    RoundedCard {
                        Column {
                            InfoRow("Город", city)
                            Divider()
                            // A null or blank category both show a dash; the same pattern is used
                            // for group and login.
                            InfoRow("Категория", profile.study_category?.ifBlank { "—" } ?: "—")
                            Divider()
                            InfoRow("Группа", profile.group_name?.ifBlank { "—" } ?: "—")
                            Divider()
                            InfoRow("Статус", studyStatusLabel(profile.study_status))
                            Divider()
                            InfoRow("Начало обучения", formatDateLong(profile.study_start_date))
                            Divider()
                            InfoRow("Доступ до", formatDateLong(profile.access_until))
                            Divider()
                            InfoRow("Логин", profile.login?.ifBlank { "—" } ?: "—")
                        }
                    }

                    SectionLabel("Настройки")
                    RoundedCard {
                        Column {
                            ActionRow(Icons.Rounded.NotificationsNone, "Уведомления", "Сообщения автошколы", onOpenNotifications)
                            Divider()
                            ActionRow(Icons.Rounded.NotificationsNone, "Проверить уведомление", "Звук и разрешение") {
                                showLocalNotification(
                                    context,
                                    title = "Вектор",
                                    body = "Уведомления работают. Так будет выглядеть новое сообщение."
                                )
                            }
                            Divider()
                            ActionRow(Icons.Rounded.NotificationsNone, "Проверить RuStore push", "После публикации в RuStore") {
                                // The result is reported through a toast from sendTestPush, not
                                // through the banner or the view model.
                                sendTestPush(context)
                            }
                            Divider()
                            ActionRow(Icons.Rounded.AutoAwesome, "AI-инструктор", "Разбор вопросов и тем", onOpenChat)
                            Divider()
                            ActionRow(Icons.Rounded.Edit, "Изменить имя") {
                                // Clearing the action error first keeps a message from an earlier
                                // failed attempt from appearing in a freshly opened dialog.
                                vm.clearActionError()
                                showEditName = true
                            }
                            Divider()
                            ActionRow(Icons.Rounded.Lock, "Сменить пароль") {
                                vm.clearActionError()
                                showChangePassword = true
                            }
                        }
                    }

                    RoundedCard {
                        Column(Modifier.fillMaxWidth()) {
                            ActionRow(Icons.Rounded.Lock, "Выйти", null) { showLogout = true }
                        }
                    }

                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Версия 1.6.10 · " + baseUrl.removePrefix("http://").removePrefix("https://").trimEnd('/'),
                        modifier = Modifier.fillMaxWidth(),
                        color = VectorMuted.copy(alpha = 0.7f),
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

    // Диалог: имя
    if (showEditName && vm.profile != null) {
        // The draft is seeded from the profile name when the dialog enters composition; closing
        // the dialog forgets it, so reopening reads the current name again.
        var draft by remember { mutableStateOf(vm.profile?.name ?: "") }
        AlertDialog(
            onDismissRequest = { showEditName = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.saveName(draft) {
                            // Reached only when the view model invokes this lambda; on failure the
                            // dialog stays open and the message appears through actionError below.
                            showEditName = false
                            noticeMessage = "Имя обновлено"
                        }
                    },
                    enabled = !vm.saving,
                ) { Text(if (vm.saving) "Сохраняем…" else "Сохранить", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showEditName = false }) { Text("Отмена") } },
            title = { Text("Изменить имя", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it; vm.clearActionError() },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = dialogFieldColors(),
                    )
                    vm.actionError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = VectorRed, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White,
        )
    }

    // Диалог: пароль
    if (showChangePassword) {
        // These fields live only while the dialog is shown, so cancelling and reopening starts
        // with three empty fields.
        var oldPwd by remember { mutableStateOf("") }
        var newPwd by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showChangePassword = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.changePassword(oldPwd, newPwd, confirm) {
                            showChangePassword = false
                            noticeMessage = "Пароль изменён"
                        }
                    },
                    enabled = !vm.saving,
                ) { Text("Сохранить", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showChangePassword = false }) { Text("Отмена") } },
            title = { Text("Сменить пароль", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PasswordField("Текущий пароль", oldPwd) { oldPwd = it; vm.clearActionError() }
                    PasswordField("Новый пароль", newPwd) { newPwd = it; vm.clearActionError() }
                    PasswordField("Повторите новый", confirm) { confirm = it; vm.clearActionError() }
                    vm.actionError?.let {
                        Text(it, color = VectorRed, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White,
        )
    }

    // Диалог: выйти
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = { showLogout = false; onLogout() }) {
                    Text("Выйти", color = VectorRed, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { showLogout = false }) { Text("Отмена") } },
            title = { Text("Выйти из аккаунта?", fontWeight = FontWeight.Bold) },
            text = { Text("Вы уверены, что хотите выйти?") },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White,
        )
    }
}

// ─── Профиль-карточка ─────────────────────────────────────────────────────────

@Composable
private fun ProfileHero(profile: StudentProfile) {
    // A null or blank name both fall back to the default label, so the name used below is never
    // empty.
    val name = profile.name.orEmpty().ifBlank { "Ученик" }
    // Because name is non-empty here, the initial is its first character upper-cased; uppercase
    // returns a String, which may be longer than one character.
    val initial = name.firstOrNull()?.uppercase() ?: "У"
    RoundedCard {
        Row(
            modifier = Modifier.padding(17.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(64.dp).clip(CircleShape).background(VectorRed),
                contentAlignment = Alignment.Center,
            ) {
                Text(initial, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = VectorInk, fontSize = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(3.dp))
                Text("@${profile.login.orEmpty()}", color = VectorMuted,
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(7.dp))
                Text(
                    studyStatusLabel(profile.study_status),
                    color = VectorRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(VectorRedSoft)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun SectionLabel(label: String) {
    // Used as a small muted caption above each card group.
    Text(
        text = label,
        modifier = Modifier.padding(start = 3.dp, top = 6.dp),
        color = VectorMuted,
        letterSpacing = 0.9.sp,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The weighted spacer pushes the value to the trailing edge; only the value is limited to one
    // line with an ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = VectorMuted, fontSize = 12.sp, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.weight(1f))
        Text(value, color = VectorInk, fontSize = 12.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun ActionRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area around the icon and text also responds to
    // taps.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = VectorInk)
        }
        Spacer(Modifier.width(11.dp))
        // The weighted column absorbs the free width, which keeps the chevron at the trailing edge
        // whatever the title length.
        Column(Modifier.weight(1f)) {
            Text(title, color = VectorInk, fontSize = 13.5.sp,
                style = MaterialTheme.typography.titleMedium)
            // When subtitle is null, as for the logout row, only the title line is drawn.
            if (subtitle != null) {
                Text(subtitle, color = VectorMuted, fontSize = 10.5.sp,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = VectorMuted)
    }
}

@Composable
private fun Divider() {
    // Padding is applied before height and background, so the 1dp line is inset 15dp from both
    // card edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .height(1.dp)
            .background(VectorLine),
    )
}

// ─── Диалоги ──────────────────────────────────────────────────────────────────

@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    // PasswordVisualTransformation masks only what is displayed; the value passed to onValueChange
    // stays the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = dialogFieldColors(),
    )
}

/**
 * Shared by the name field and all three password fields so the dialogs use the same border, label
 * and cursor colours.
 */
@Composable
private fun dialogFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = VectorRed,
    unfocusedBorderColor = VectorLine,
    focusedLabelColor = VectorRed,
    unfocusedLabelColor = VectorMuted,
    cursorColor = VectorRed,
)

/**
 * Sends a test message through the RuStore push client and reports the outcome with a toast on the
 * given context.
 */
private fun sendTestPush(context: Context) {
    // Any exception thrown while building or starting the request is caught here and produces no
    // toast; only the asynchronous listeners below give feedback.
    runCatching {
        RuStorePushClient
            .sendTestNotification(
                TestNotificationPayload(
                    "Вектор",
                    "Тестовое уведомление RuStore",
                    "",
                    emptyMap(),
                )
            )
            .addOnSuccessListener {
                // The success toast is short, while the failure toast below is long and shows the
                // error message, or a fallback word when the message is null.
                Toast.makeText(context, "Тестовый push отправлен", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    context,
                    "RuStore push: ${error.message ?: "ошибка"}",
                    Toast.LENGTH_LONG,
                ).show()
            }
    }
}
