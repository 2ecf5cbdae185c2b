/*
 * Shows the exam routes for the current tenant city. Routes are loaded through a view model
 * created from the given repository and reloaded each time the screen resumes. The screen checks
 * four states in order: loading, error with retry, an empty placeholder, or a scrolling list. The
 * list starts with a shared header item and then has one card per route. Tapping a card passes
 * that route's id to the caller's callback. RouteCard only lays out ExamRoute fields, showing null
 * text as empty or skipping it.
 */
package ru.ralbevel.student.ui.screens.route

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.ExamRoute
import ru.ralbevel.student.ui.LocalTenantCity
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.IconBadge
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorBlueSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed

@Composable
fun RoutesScreen(repo: StudentRepository, onOpenRoute: (Int) -> Unit) {
    // viewModel keeps the same instance while its owner lives, so the factory runs only on first
    // creation and later recompositions reuse the model.
    val model: RoutesViewModel = viewModel(factory = RoutesViewModel.factory(repo))
    val city = LocalTenantCity.current
    // Runs load on every ON_RESUME, including the first display and returns from a route's detail
    // screen, so the list refreshes after navigating back.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.load() }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        DarkHeader("Маршрут", "Точки экзамена · $city", null, true)

        // Branch order matters: loading wins over everything, and an error hides the list even if
        // routes were loaded earlier.
        when {
            model.loading -> LoadingBox(text = "Загружаем маршруты…")
            // orEmpty turns the nullable property into a String, because the null check in the
            // condition does not narrow a property read.
            model.error != null -> ErrorBox(message = model.error.orEmpty(), onRetry = model::load)
            model.routes.isEmpty() -> EmptyBox(
                icon = Icons.Rounded.Route,
                title = "Маршруты пока не добавлены",
                subtitle = "Как только автошкола опубликует маршрут, он появится здесь.",
            )
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // The header item has no key and always sits above the first card.
                item(content = RoutesScreenParts.header)
                for (route in model.routes) {
                    // Keys let the list keep item identity across reloads, and LazyColumn rejects
                    // duplicate keys, so route ids must be unique.
                    item(key = route.id) { RouteCard(route) { onOpenRoute(route.id) } }
                }
            }
        }
    }
}

/**
 * One clickable card per route, showing the title, city, an optional description, the point count
 * and an open label.
 */
@Composable
private fun RouteCard(route: ExamRoute, onClick: () -> Unit) {
    RoundedCard {
        // clickable comes before padding, so the padded area also responds to taps.
        Column(Modifier.clickable(onClick = onClick).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(Icons.Rounded.Place, VectorRed, VectorRed.copy(alpha = .09f), 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The title is cut to one line with an ellipsis, and a null title shows as
                    // empty text.
                    Text(route.title.orEmpty(), color = VectorInk, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(route.city.orEmpty(), color = VectorMuted, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), VectorMuted)
            }
            // The description and its spacer appear only for non-null, non-blank text, so "  " or
            // null skips straight to the 11dp spacer below.
            route.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Color(0xFF555B64), fontSize = 12.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(11.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clip(RoundedCornerShape(50)).background(VectorBlueSoft).padding(horizontal = 9.dp, vertical = 4.dp)) {
                    // points_count is interpolated as is, so 5 renders as "5 точек".
                    Text("${route.points_count} точек", color = VectorBlue, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
                // The weighted spacer takes the free width and pushes the open label to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Text("Открыть маршрут", color = VectorRed, fontSize = 11.5.sp, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
