/*
 * Builds the student login screen: a dark gradient page with two red radial glows drawn behind a
 * scrollable column holding the logo, headings, a white login card and footer notes. All form
 * state lives in a LoginViewModel obtained through a factory built from the repository. The screen
 * only reads and writes that view model's login, password, passwordVisible, error and loading
 * values. Both the keyboard Done action and the button call submit with onLoggedIn, so the view
 * model decides when login succeeds and calls back. The two text fields share one colour set from
 * fieldColors.
 */
package ru.ralbevel.student.ui.screens.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.R
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.components.PrimaryButton
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft

/**
 * Base colour of the page, used at both ends of the vertical gradient so the top and bottom edges
 * match and only the middle is lighter.
 */
private val PageDark = Color(0xFF111114)
/**
 * Fill of both text fields in focused and unfocused states, so focusing a field changes only its
 * border, icon and cursor colours, not its background.
 */
private val FieldBg = Color(0xFFF6F7F9)

/**
 * Shows the login form and reports a successful login through onLoggedIn; the String it receives
 * comes from the view model's submit.
 */
@Composable
fun LoginScreen(
    repo: StudentRepository,
    currentBaseUrl: String,
    onLoggedIn: (String) -> Unit,
) {
    // viewModel() keeps one instance per ViewModelStoreOwner across recompositions and
    // configuration changes. The factory is used only when that instance is first created, so a
    // different repo passed later does not reach an existing view model.
    val viewModel: LoginViewModel = viewModel(factory = LoginViewModel.factory(repo))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(PageDark, Color(0xFF1B1B20), PageDark))),
    ) {
        // Canvas fills the Box behind the Column, so the glows stay fixed while the content
        // scrolls over them.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Brush centre and radius equal the circle's own, so the red fades to transparent
            // exactly at the circle edge. Everything scales with width: on a 400 px wide screen
            // the centre is at x 368, near the top, with radius 340, so most of the circle falls
            // off screen.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(VectorRed.copy(alpha = .30f), Color.Transparent),
                    center = Offset(size.width * .92f, size.height * .05f),
                    radius = size.width * .85f,
                ),
                radius = size.width * .85f,
                center = Offset(size.width * .92f, size.height * .05f),
            )
            // Weaker second glow at the lower left. At 400 px width its radius is 260, centred at
            // x 20 and 78% of the height.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(VectorRed.copy(alpha = .13f), Color.Transparent),
                    center = Offset(size.width * .05f, size.height * .78f),
                    radius = size.width * .65f,
                ),
                radius = size.width * .65f,
                center = Offset(size.width * .05f, size.height * .78f),
            )
        }

        // verticalScroll comes before the inset paddings, so the padding is part of the scrolled
        // content. imePadding adds bottom space while the keyboard is open, which lets the card
        // scroll above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 22.dp),
        ) {
            // Top gap below the status bar inset.
            Spacer(Modifier.height(26.dp))

            // Горизонтальный логотип (wordmark) в его собственных пропорциях.
            Image(
                painter = painterResource(R.drawable.logo_horizontal_white),
                contentDescription = "Магистраль — учебный центр",
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .aspectRatio(3.4075403f),
                contentScale = ContentScale.Fit,
            )

            // Gap between the logo and the heading.
            Spacer(Modifier.height(30.dp))
            // The explicit \n forces the two-line heading; lineHeight 45 sp with fontSize 42 sp
            // keeps the lines tight.
            Text(
                "Кабинет\nученика",
                color = Color.White,
                style = MaterialTheme.typography.displaySmall,
                lineHeight = 45.sp,
                fontSize = 42.sp,
            )
            // Gap before the subtitle.
            Spacer(Modifier.height(12.dp))
            Text(
                "Прогресс, ПДД, маршруты и связь с инструктором — в одном месте.",
                color = Color.White.copy(alpha = .52f),
                style = MaterialTheme.typography.bodyMedium,
            )

            // Gap between the header text and the login card.
            Spacer(Modifier.height(28.dp))
            // White card holding the form; background is applied before padding so the white fills
            // the 18 dp inner margin as well.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(26.dp))
                    .padding(18.dp),
            ) {
                Text("Вход для ученика", color = VectorInk, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(14.dp))
                // Controlled field: it shows whatever viewModel.login holds, so each edit must be
                // written back there. clearError hides a stale message as soon as the user types.
                OutlinedTextField(
                    value = viewModel.login,
                    onValueChange = {
                        viewModel.login = it
                        viewModel.clearError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Логин ученика") },
                    leadingIcon = { Icon(Icons.Rounded.PersonOutline, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )
                // Gap between the two fields.
                Spacer(Modifier.height(10.dp))
                // Same write-back and error clearing as the login field. The text is masked unless
                // passwordVisible is true.
                OutlinedTextField(
                    value = viewModel.password,
                    onValueChange = {
                        viewModel.password = it
                        viewModel.clearError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Пароль") },
                    leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = { viewModel.passwordVisible = !viewModel.passwordVisible }) {
                            // The icon shows the action that a tap performs: VisibilityOff while
                            // the password is visible, Visibility while it is masked.
                            Icon(
                                if (viewModel.passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                contentDescription = "Показать пароль",
                                modifier = Modifier.size(19.dp),
                                tint = VectorMuted,
                            )
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors(),
                    visualTransformation = if (viewModel.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { viewModel.submit(onLoggedIn) }),
                )

                // The spacer sits inside let, so no gap is left when error is null.
                viewModel.error?.let { error ->
                    Spacer(Modifier.height(10.dp))
                    // Error banner on the soft red background, icon and message centred
                    // vertically.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(VectorRedSoft, RoundedCornerShape(12.dp))
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative (no contentDescription); the message text carries
                        // the meaning.
                        Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = VectorRed, modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(7.dp))
                        Text(error, color = Color(0xFFB00022), style = MaterialTheme.typography.bodySmall)
                    }
                }

                // Gap before the submit button.
                Spacer(Modifier.height(16.dp))
                // Same submit path as the keyboard Done action; loading is passed from the view
                // model for the button to reflect.
                PrimaryButton("Войти", { viewModel.submit(onLoggedIn) }, loading = viewModel.loading)
                // Gap before the forgot-password note.
                Spacer(Modifier.height(12.dp))
                Text(
                    "Забыли пароль? Обратитесь к менеджеру автошколы.",
                    color = VectorMuted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Gap between the card and the info row.
            Spacer(Modifier.height(18.dp))
            // Translucent info row on the dark page; 6% white gives a faint panel.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = .06f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative place icon, kept dim at 45% white.
                Icon(Icons.Rounded.Place, contentDescription = null, tint = Color.White.copy(alpha = .45f), modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text column the width left after the icon. maxLines = 1 on
                // the second line keeps the row one line tall.
                Column(Modifier.weight(1f)) {
                    Text("Города", color = Color.White.copy(alpha = .35f), style = MaterialTheme.typography.labelSmall)
                    Text("Шадринск и Курган · вход автоматический", color = Color.White.copy(alpha = .72f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }

            // Gap before the footer.
            Spacer(Modifier.height(22.dp))
            Text(
                "Автошкола «Магистраль» · Шадринск и Курган\nВерсия 1.6.10",
                color = Color.White.copy(alpha = .25f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Bottom spacing after the footer, inside the scrolled content.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Composable because OutlinedTextFieldDefaults.colors is. Both fields call it, so a colour change
 * here applies to login and password alike. Colours not listed keep the theme defaults.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = VectorInk,
    unfocusedTextColor = VectorInk,
    focusedContainerColor = FieldBg,
    unfocusedContainerColor = FieldBg,
    cursorColor = VectorRed,
    focusedBorderColor = VectorRed,
    unfocusedBorderColor = VectorLine,
    focusedLeadingIconColor = VectorInk,
    unfocusedLeadingIconColor = VectorMuted,
    focusedPlaceholderColor = VectorMuted,
    unfocusedPlaceholderColor = VectorMuted,
)
