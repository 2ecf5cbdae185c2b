/*
 * Shows one exam route: a header with the studied count, then a loading, error or empty state, or
 * a list that starts with a canvas map and a hint and then has one row per point. The view model
 * is built for the route id. It supplies the route, the loading, error and marking flags, and
 * markStudied. Tapping a point on the map or in the list stores its id, which opens a bottom sheet
 * with that point's details. The sheet's play tile sets a separate video point, which opens the
 * player dialog. The map's drawing and its tap handling both go through projector, so a tap is
 * matched against the same positions that were drawn.
 */
package ru.ralbevel.student.ui.screens.route

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.model.ExamRoute
import ru.ralbevel.student.data.model.RoutePoint
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.components.PrimaryButton
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft
import ru.ralbevel.student.util.difficultyLabel
import ru.ralbevel.student.util.pointTypeLabel
import kotlin.math.cos
import kotlin.math.pow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteDetailScreen(repository: StudentRepository, routeId: Int, onBack: () -> Unit) {
    // viewModel returns the same instance across recompositions and configuration changes for the
    // current owner. The factory runs only when no instance exists yet, so changing routeId later
    // does not rebuild it.
    val vm: RouteDetailViewModel = viewModel(factory = RouteDetailViewModel.factory(repository, routeId))
    val baseUrl = LocalBaseUrl.current
    val route = vm.route
    // While loading, after an error or when the route is missing, points is empty, so the map, the
    // list and the sheet lookup all see an empty list.
    val points = route?.points.orEmpty()
    // The point is kept by id, so the sheet shows the fresh copy once it is marked studied.
    var selectedId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Plain remember, unlike selectedId, so an open video is not restored after the activity is
    // recreated.
    var videoPoint by remember { mutableStateOf<RoutePoint?>(null) }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        DarkHeader(
            title = route?.title ?: "Маршрут",
            subtitle = route?.let { "Изучено ${points.count { it.studied }} из ${points.size}" },
            onBack = onBack,
        )
        // The order matters. Loading is checked first, and the error is checked before the null
        // route, so a failed load shows the retry box rather than "not found".
        when {
            vm.loading -> LoadingBox(text = "Загружаем маршрут…")
            // Retry calls vm.load again. The elvis fallback only satisfies the type, since this
            // branch already saw a non-null error.
            vm.error != null -> ErrorBox(vm.error ?: "", onRetry = vm::load)
            route == null -> EmptyBox(icon = Icons.Rounded.Route, title = "Маршрут не найден")
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both the map and the list store only the id. The sheet then looks the point up
                // from the current list.
                item { RouteMap(route, points, selectedId) { selectedId = it.id } }
                item(content = RouteDetailScreenParts.pointsHint)
                items(points) { point -> PointRow(point) { selectedId = point.id } }
            }
        }
    }

    // The point is found again on each recomposition. If it vanishes from the list, selected
    // becomes null and the sheet closes.
    val selected = points.firstOrNull { it.id == selectedId }
    if (selected != null) {
        // Dismissing the sheet clears the id, and that is the only way the sheet closes here.
        ModalBottomSheet(
            onDismissRequest = { selectedId = null },
            containerColor = Color.White,
            dragHandle = RouteDetailScreenParts.sheetDragHandle,
        ) {
            // marking is passed through so the button can show progress while markStudied runs.
            PointDetail(selected, baseUrl, vm.marking, onMark = { vm.markStudied(selected) }, onPlay = { videoPoint = selected })
        }
    }
    // The dialog shows only when the video URL resolves against the base URL. It closes by
    // clearing videoPoint, independently of the sheet.
    videoPoint?.let { point ->
        absoluteUrl(point.video_url, baseUrl)?.let { url ->
            VideoPlayerDialog(url, point.video_title) { videoPoint = null }
        }
    }
}

/**
 * The route on a plain canvas: the line and the numbered points, projected from their own
 * coordinates. A tap selects the nearest point within 24 dp.
 */
@Composable
private fun RouteMap(route: ExamRoute, points: List<RoutePoint>, selectedId: Int?, onSelect: (RoutePoint) -> Unit) {
    // Entries with fewer than two values are dropped. The first value is taken as latitude and the
    // second as longitude, and any extra values are ignored.
    val line = route.route_line.orEmpty().filter { it.size >= 2 }.map { it[0] to it[1] }
    // The fit covers the line and the points together, so a point that lies off the line still
    // lands on the canvas.
    val coords = line + points.map { it.lat to it.lng }
    val textMeasurer = rememberTextMeasurer()
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(260.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFE9EEF2))
            .pointerInput(points) {
                detectTapGestures { tap ->
                    val project = projector(route, coords, size.toSize(), density)
                    val nearest = points.minByOrNull { (project(it.lat, it.lng) - tap).getDistance() }
                    // The nearest point counts only if it lies within 24 dp. At density 2 that is
                    // 48 px, so a tap between two far-apart markers selects nothing.
                    if (nearest != null && (project(nearest.lat, nearest.lng) - tap).getDistance() <= 24.dp.toPx()) {
                        onSelect(nearest)
                    }
                }
            },
    ) {
        // Here size is the draw area in pixels, the same size the tap handler converts from its
        // IntSize.
        val project = projector(route, coords, size, density)
        val path = Path()
        // The first vertex moves the pen and every later one draws a segment. An empty line leaves
        // the path empty, so drawPath draws nothing.
        line.forEachIndexed { i, (lat, lng) ->
            val o = project(lat, lng)
            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
        }
        drawPath(path, VectorBlue, style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Points are drawn after the line, so the markers sit on top of it. A later point in the
        // list covers an earlier one where they overlap.
        points.forEach { p ->
            val o = project(p.lat, p.lng)
            // A selected point grows from 11 to 14 dp, and the white ring in the next step adds 2
            // dp around either size.
            val r = (if (p.id == selectedId) 14.dp else 11.dp).toPx()
            drawCircle(Color.White, r + 2.dp.toPx(), o)
            drawCircle(if (p.studied) VectorGreen else VectorRed, r, o)
            val label = textMeasurer.measure(
                p.point_number.toString(),
                TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold),
            )
            // Subtracting half the measured label size centres the number on the circle.
            drawText(label, topLeft = o - Offset(label.size.width / 2f, label.size.height / 2f))
        }
    }
}

/**
 * Equirectangular projection around the centre of the coordinates' bounds, fitted to the canvas.
 * With no span to fit (one point or none) the route's own centre and zoom set the scale.
 */
private fun projector(route: ExamRoute, coords: List<Pair<Double, Double>>, size: Size, density: Float): (Double, Double) -> Offset {
    val lats = coords.map { it.first }
    val lngs = coords.map { it.second }
    // The centre is the middle of the bounding box: latitudes 55.70 and 55.80 give 55.75. With a
    // single coordinate the centre is that coordinate, and route.center_lat is used only when the
    // list is empty.
    val cLat = if (coords.isEmpty()) route.center_lat else (lats.min() + lats.max()) / 2
    val cLng = if (coords.isEmpty()) route.center_lng else (lngs.min() + lngs.max()) / 2
    // A degree of longitude shrinks by cos(latitude), which is 0.5 at 60°. Longitudes are
    // multiplied by kx so both axes use latitude-degree units.
    val kx = cos(Math.toRadians(cLat))
    val spanX = if (coords.isEmpty()) 0.0 else (lngs.max() - lngs.min()) * kx
    val spanY = if (coords.isEmpty()) 0.0 else lats.max() - lats.min()
    // Each nonzero span gives the scale that fits it into 85% of that axis, and the smaller of the
    // two wins so both axes fit. For example, width 1000 px with spanX 0.01 gives 85 000, and
    // height 520 px with spanY 0.005 gives 88 400, so 85 000 is used. With both spans zero, zoom
    // 15 and density 2, the fallback is 256·32768/360·2 ≈ 46 603 px per degree.
    val scale = listOfNotNull(
        spanX.takeIf { it > 0 }?.let { size.width * 0.85 / it },
        spanY.takeIf { it > 0 }?.let { size.height * 0.85 / it },
    ).minOrNull() ?: (256.0 * 2.0.pow(route.zoom_level) / 360.0 * density)
    // Offsets are measured from the canvas centre. Latitude is subtracted because screen y grows
    // downward.
    return { lat, lng ->
        Offset(
            (size.width / 2 + (lng - cLng) * kx * scale).toFloat(),
            (size.height / 2 - (lat - cLat) * scale).toFloat(),
        )
    }
}

/**
 * One list card per point: a numbered circle, the title and type, and a trailing icon, all tinted
 * green when studied and red otherwise.
 */
@Composable
private fun PointRow(point: RoutePoint, onClick: () -> Unit) {
    val tint = if (point.studied) VectorGreen else VectorRed
    RoundedCard {
        // clickable sits before padding, so the whole padded row, not just its content, reacts to
        // taps.
        Row(Modifier.clickable(onClick = onClick).padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(if (point.studied) VectorGreenSoft else VectorRedSoft),
                contentAlignment = Alignment.Center,
            ) {
                Text(point.point_number.toString(), color = tint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(point.title.orEmpty(), color = VectorInk, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                Text(
                    pointTypeLabel(point.point_type) + if (point.studied) " · изучено" else "",
                    color = VectorMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(if (point.studied) Icons.Rounded.CheckCircle else Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint)
        }
    }
}

/**
 * Sheet content for one point. It scrolls because the description, the lists and the scheme image
 * together can be taller than the sheet.
 */
@Composable
private fun PointDetail(point: RoutePoint, baseUrl: String, marking: Boolean, onMark: () -> Unit, onPlay: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
    ) {
        Text(
            "${pointTypeLabel(point.point_type)} · ${difficultyLabel(point.difficulty)}",
            color = VectorMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text("${point.point_number}. ${point.title.orEmpty()}", color = VectorInk, style = MaterialTheme.typography.titleLarge)
        // A null or blank description adds neither its text nor its spacer.
        point.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = VectorInk, style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
        }
        // The tile appears only if the video URL resolves. The thumbnail is optional and is drawn
        // first, so the dimmed play circle sits on top of it.
        if (absoluteUrl(point.video_url, baseUrl) != null) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp)).background(VectorInk).clickable(onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                absoluteUrl(point.video_thumb, baseUrl)?.let { NetworkImage(url = it, modifier = Modifier.fillMaxSize()) }
                Box(
                    Modifier.size(60.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) { VideoPlayerIcons.playIcon() }
            }
        }
        // Each list hides itself, title and spacing included, when its value is null or empty.
        DetailList("Порядок действий", point.action_steps)
        DetailList("Частые ошибки", point.common_mistakes)
        DetailList("Пункты ПДД", point.pdd_refs)
        absoluteUrl(point.scheme_image_url, baseUrl)?.let {
            Spacer(Modifier.height(14.dp))
            Text("Схема", color = VectorInk, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            NetworkImage(
                url = it,
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp)),
                contentDescription = "Схема",
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(18.dp))
        // A studied point shows a label instead of the button, so marking again is not offered.
        if (point.studied) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(18.dp), VectorGreen)
                Spacer(Modifier.width(8.dp))
                Text("Точка изучена", color = VectorGreen, style = MaterialTheme.typography.titleMedium)
            }
        } else {
            PrimaryButton("Отметить изученной", onMark, Modifier.fillMaxWidth(), loading = marking)
        }
    }
}

@Composable
private fun DetailList(title: String, lines: List<String>?) {
    // The early return drops the spacer and title too, so an empty section leaves no gap.
    if (lines.isNullOrEmpty()) return
    Spacer(Modifier.height(14.dp))
    Text(title, color = VectorInk, style = MaterialTheme.typography.titleMedium)
    lines.forEach {
        Spacer(Modifier.height(4.dp))
        Text("• $it", color = VectorInk, style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
    }
}

/** Opens the URL in another app; does nothing when no app can open it. */
fun openExternal(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. Only
        // ActivityNotFoundException is caught, and any other exception from startActivity
        // propagates.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}
