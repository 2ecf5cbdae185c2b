/*
 * Builds the app's top-level Compose UI. It picks the splash, login or student flow from the view
 * model's auth state. It also checks once for a newer app build and shows an update
 * dialog over everything else. It tints the system navigation bar icons by login state. It
 * declares the student navigation graph, and the route builders here must stay in step with that
 * graph's route patterns and argument defaults.
 */
package ru.ralbevel.student.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.ralbevel.student.AppContainer
import ru.ralbevel.student.BuildConfig
import ru.ralbevel.student.ui.components.VectorMark
import ru.ralbevel.student.ui.theme.VectorRed

/**
 * Runs the network call and JSON parsing on the IO dispatcher, and any exception becomes null
 * through runCatching and getOrNull. A non-successful response returns null from inside use, so
 * the response is still closed. With latest_version_code 21 an UpdateInfo is built. With 20 or
 * lower, or with no such field, the result is null.
 */
private suspend fun fetchUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
    runCatching {
        val body = OkHttpClient()
            .newCall(Request.Builder().url(System.getProperty("update.url") ?: "https://updates.example/android-api.json").build())
            .execute()
            .use { r ->
                if (!r.isSuccessful) return@withContext null
                // A missing body becomes an empty string, which cannot be read as a JSON object,
                // so the thrown exception also ends as null.
                r.body?.string().orEmpty()
            }
        // A missing "android" key gives null here. A value that is not an object throws, and that
        // throw also ends as null.
        val android = JsonParser.parseString(body).asJsonObject.getAsJsonObject("android")
            ?: return@withContext null
        val latest = android["latest_version_code"]?.asInt ?: return@withContext null
        if (latest <= BuildConfig.VERSION_CODE) return@withContext null
        // When min_version_code is absent it defaults to 0, so the update is offered as optional.
        // Missing text fields fall back to fixed Russian strings and a fixed store URL.
        UpdateInfo(
            version = android["latest_version"]?.asString ?: "новая",
            versionCode = latest,
            minVersionCode = android["min_version_code"]?.asInt ?: 0,
            url = android["update_url"]?.asString
                ?: "https://www.rustore.ru/catalog/app/ru.ralbevel.student",
            message = android["message"]?.asString
                ?: "Вышла новая версия приложения. Обновитесь, чтобы получить новые функции и исправления.",
        )
    }.getOrNull()
}

@Composable
fun AppRoot(container: AppContainer) {
    // The view model is created through the repository-backed factory and is kept by the enclosing
    // ViewModelStoreOwner across recompositions.
    val appVm: AppViewModel = viewModel(factory = AppViewModel.factory(container.repository))
    val context = LocalContext.current
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // A Unit key runs the check once each time AppRoot enters composition, not on every
    // recomposition. A null result leaves no dialog.
    LaunchedEffect(Unit) { update = fetchUpdate() }
    // Тёмные иконки системной навигации — только после входа.
    val lightBars = appVm.state is AuthState.LoggedIn
    // The bar appearance is switched every time the auth state moves into or out of LoggedIn.
    NavigationBarIcons(isLogged = lightBars)

    // Base URL and city from the view model reach every screen below through composition locals,
    // so they need not be passed as parameters.
    CompositionLocalProvider(
        LocalBaseUrl provides appVm.baseUrl,
        LocalTenantCity provides appVm.city,
    ) {
        // Crossfade animates between auth states.
        Crossfade(appVm.state, label = "auth") { s ->
            AppRootContent(container, appVm, s)
        }
    }

    // Модальное «доступно обновление» — поверх всего.
    // Жёсткое (minVersionCode > текущего, 20) нельзя закрыть.
    update?.let { u ->
        val hard = u.minVersionCode > BuildConfig.VERSION_CODE
        // The update is hard when minVersionCode is above the build's version code, for example
        // 21. A hard update ignores outside dismissal, has no "Позже" button, and stays open after
        // "Обновить". If no app can open the URL, startActivity's exception is swallowed and, for
        // a soft update, the dialog still closes.
        AlertDialog(
            onDismissRequest = { if (!hard) update = null },
            title = { Text("Доступно обновление") },
            text = { Text(u.message + "\n\nВерсия " + u.version) },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url))) }
                    if (!hard) update = null
                }) { Text("Обновить") }
            },
            dismissButton = if (!hard) ({
                TextButton(onClick = { update = null }) { Text("Позже") }
            }) else null,
        )
    }
}

/**
 * Sets the navigation bar icon style on the host Activity's window. If the context is not an
 * Activity, the controller is null and nothing changes.
 */
@Composable
private fun NavigationBarIcons(isLogged: Boolean) {
    val view = LocalView.current
    // When isLogged changes, the old effect's onDispose first restores the saved appearance, and
    // then the new effect saves and applies again.
    DisposableEffect(isLogged) {
        // Окно берём у Activity, чтобы управлять иконками системных кнопок.
        val window = view.context.let { (it as? Activity)?.window }
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // A null prev means no controller was found, so onDispose leaves the bar alone.
        val prev = controller?.isAppearanceLightNavigationBars
        controller?.isAppearanceLightNavigationBars = isLogged   // true = тёмные иконки (нав-бар светлый)
        onDispose {
            if (prev != null) controller?.isAppearanceLightNavigationBars = prev
        }
    }
}

@Composable
internal fun SplashScreen() {
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF101013), Color(0xFF1B1B20)))
        ),
        Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The glow is centred at half the width and 38% of the height, with a radius of 0.8
            // times the width. A 1080 px wide canvas gives an 864 px radius.
            val c = Offset(size.width * 0.5f, size.height * 0.38f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(VectorRed.copy(alpha = 0.25f), Color.Transparent),
                    center = c, radius = size.width * 0.8f,
                ),
                radius = size.width * 0.8f, center = c,
            )
        }
        // The logo, titles and spinner are stacked in a column that the Box centres over the
        // gradient and glow.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            VectorMark(boxSize = 72.dp)
            Spacer(Modifier.height(18.dp))
            Text("ОРБИТА", color = Color.White, fontSize = 24.sp,
                fontWeight = FontWeight.Black, letterSpacing = 4.sp)
            Spacer(Modifier.height(7.dp))
            Text("АВТОШКОЛА ОРБИТА", color = Color.White.copy(alpha = 0.35f),
                fontSize = 8.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(34.dp))
            CircularProgressIndicator(
                Modifier.size(22.dp), color = VectorRed, strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Builds a URL for the "test" destination. Null ids and a null count become 0, which are the
 * same defaults the NavHost declares. The title is percent-encoded, so "A B" becomes
 * "A%20B". The type goes into the path unencoded.
 */
internal fun testRoute(type: String, topicId: Int?, categoryId: Int?, count: Int?, title: String) =
    "test/$type?topicId=${topicId ?: 0}&categoryId=${categoryId ?: 0}&count=${count ?: 0}" +
        "&title=${Uri.encode(title)}"

/**
 * Matches the "topic" pattern. The label is encoded so characters such as & or ? cannot split the
 * query.
 */
internal fun topicRoute(topicId: Int, categoryLabel: String) =
    "topic/$topicId?categoryLabel=${Uri.encode(categoryLabel)}"

/**
 * The student graph starts at "main", and every destination gets the same repository and
 * controller. The controller is remembered, so the back stack survives recomposition but is
 * rebuilt when StudentNav leaves composition, for example after logout.
 */
@Composable
internal fun StudentNav(container: AppContainer, onLogout: () -> Unit) {
    val nav = rememberNavController()
    val repo = container.repository

    NavHost(navController = nav, startDestination = "main") {

        mainDestination(repo, nav, onLogout)

        // Экран раздела.
        composable(
            "topic/{topicId}?categoryLabel={categoryLabel}",
            arguments = listOf(
                navArgument("topicId") { type = NavType.IntType },
                navArgument("categoryLabel") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            // topicId is required and parsed as Int. categoryLabel falls back to an empty string
            // when absent.
            PddTopicDestination(repo, nav)(this, it)
        }

        // Экран прохождения теста.
        testDestination(repo, nav)

        // Экран маршрута по его id.
        routeDetailDestination(repo, nav)

        // Страница результата по id сессии.
        resultDetailDestination(repo, nav)

        // The notifications, mistakes and chat routes take no arguments, so they are reached by
        // navigating to the bare route name.
        composable("notifications") {
            NotificationsDestination(repo, nav)(this, it)
        }

        composable("mistakes") {
            MistakesDestination(repo, nav)(this, it)
        }

        composable("chat") {
            ChatDestination(repo, nav)(this, it)
        }
    }
}
