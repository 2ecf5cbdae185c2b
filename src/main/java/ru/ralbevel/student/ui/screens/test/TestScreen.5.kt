package ru.ralbevel.student.ui.screens.test

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.model.SubmitTestResponse
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.components.PrimaryButton
import ru.ralbevel.student.ui.components.SecondaryButton
import ru.ralbevel.student.ui.theme.vectorGreen
import ru.ralbevel.student.ui.theme.vectorGreenSoft
import ru.ralbevel.student.ui.theme.vectorInk
import ru.ralbevel.student.ui.theme.vectorLine
import ru.ralbevel.student.ui.theme.vectorMuted
import ru.ralbevel.student.ui.theme.vectorRed
import ru.ralbevel.student.ui.theme.vectorRedSoft

// Labels for answer options; options beyond these are numbered instead.
private val LETTERS = listOf("А", "Б", "В", "Г", "Д", "Е")

/**
 * Shows one graded question from a submitted test, with the options marked against the correct and
 * chosen answers, plus navigation between questions and back to the results.
 */
@Composable
private fun ReviewContent(
    response: SubmitTestResponse,
    position: Int,
    baseUrl: String,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onResults: () -> Unit
) {
    val results = response.results.orEmpty()
    // A null results list or a position outside it draws nothing at all, not even the navigation
    // buttons, so callers must keep position within results.
    val result = results.getOrNull(position) ?: return
    // When absoluteUrl yields null, the image block below is skipped entirely.
    val image = absoluteUrl(result.image_url, baseUrl)
    Column(modifier = Modifier.fillMaxSize()) {
        // The weighted scroll column takes the height left over after the bottom row, which keeps
        // the results button pinned while long questions scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 16.dp, bottom = 18.dp)
        ) {
            Text(result.text.orEmpty(), fontSize = 20.sp, lineHeight = 27.sp, color = vectorInk, style = MaterialTheme.typography.headlineSmall)
            if (image != null) {
                Spacer(Modifier.height(13.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, vectorLine, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) { NetworkImage(image, modifier = Modifier.fillMaxWidth().heightIn(max = 250.dp).padding(8.dp), contentScale = ContentScale.Fit) }
            }
            Spacer(Modifier.height(15.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                result.options.orEmpty().forEachIndexed { index, option ->
                    val isCorrect = index == result.correct_index
                    val isSelected = index == result.selected_index
                    // Correct is checked before selected, so a right answer shows only green, and
                    // red appears only on a wrong choice.
                    val bg = when { isCorrect -> vectorGreenSoft; isSelected -> vectorRedSoft; else -> Color.White }
                    val border = when { isCorrect -> vectorGreen; isSelected -> vectorRed; else -> vectorLine }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(15.dp))
                            .background(bg)
                            .border(1.2f.dp, border, RoundedCornerShape(15.dp))
                            .padding(horizontal = 13.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(26.dp).clip(CircleShape).background(when { isCorrect -> vectorGreen; isSelected -> vectorRed; else -> Color(0xFFF1F2F4) }),
                            contentAlignment = Alignment.Center
                        ) {
                            // Options 0 to 5 get the letters; the seventh option (index 6) is
                            // labelled "7".
                            val letter = if (index in LETTERS.indices) LETTERS[index] else (index + 1).toString()
                            Text(letter, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (isCorrect || isSelected) Color.White else vectorMuted)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(option, modifier = Modifier.weight(1f), fontSize = 14.sp, color = vectorInk, style = MaterialTheme.typography.bodyMedium)
                        // Only the correct and the wrongly chosen option get a trailing icon; the
                        // others leave the space empty.
                        when { isCorrect -> Icon(imageVector = Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = vectorGreen); isSelected -> Icon(imageVector = Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = vectorRed) }
                    }
                }
            }
            // A null or whitespace-only explanation hides the whole panel.
            if (!result.explanation.isNullOrBlank()) {
                Spacer(Modifier.height(15.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFEDF3FF)).padding(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(imageVector = Icons.Rounded.Lightbulb, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color(0xFF1D4ED8))
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("ПОЧЕМУ ТАК", style = MaterialTheme.typography.labelSmall, color = Color(0xFF1D4ED8), letterSpacing = 1.sp)
                        Spacer(Modifier.height(4.dp))
                        // The orEmpty call only satisfies the nullable type, because the panel is
                        // shown only for non-blank text.
                        Text(result.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall, color = Color(0xFF27364D), fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    SecondaryButton("Предыдущий", enabled = position > 0, onClick = onPrevious)
                }
                Box(modifier = Modifier.weight(1f)) {
                    // With a single result, lastIndex is 0, so both buttons are disabled.
                    SecondaryButton("Следующий", enabled = position < results.lastIndex, onClick = onNext)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp)) {
            PrimaryButton("К результатам", onClick = onResults)
        }
    }
}
