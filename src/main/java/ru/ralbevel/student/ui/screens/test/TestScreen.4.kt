package ru.ralbevel.student.ui.screens.test

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.data.model.TestAnswerResult
import ru.ralbevel.student.ui.theme.vectorGreen
import ru.ralbevel.student.ui.theme.vectorGreenSoft
import ru.ralbevel.student.ui.theme.vectorInk
import ru.ralbevel.student.ui.theme.vectorMuted
import ru.ralbevel.student.ui.theme.vectorRed
import ru.ralbevel.student.ui.theme.vectorRedSoft

// One answer in the result list: its number and text, a correct or wrong badge, and a chevron.
@Composable
private fun AnswerRow(i: Int, result: TestAnswerResult, function: () -> Unit) {
    // Clip comes before background and clickable, so the tint and the ripple follow the rounded
    // corners. Clickable comes before padding, so the padded area is tappable too.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(13.dp))
        .background(
            if (result.is_correct) vectorGreenSoft.copy(alpha = 0.55f)
            else vectorRedSoft.copy(alpha = 0.6f)
        )
        .clickable(onClick = function)
        .padding(horizontal = 12.dp, vertical = 11.dp)

    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Clipping before background is what makes the 24 dp badge a filled circle.
        val modifier3 = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(if (result.is_correct) vectorGreen else vectorRed)

        Box(modifier = modifier3, contentAlignment = Alignment.Center) {
            // The 14 dp icon sits centred inside the 24 dp badge.
            Icon(imageVector = (if (result.is_correct) Icons.Rounded.Check else Icons.Rounded.Close), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
        }

        Spacer(Modifier.width(10.dp))

        // i is zero-based, so the first answer (i = 0) shows as "1. …". A null text leaves only
        // the number and dot. Weight 1f gives the text the leftover width, which keeps the chevron
        // at the right edge.
        Text(text = ("${i + 1}. ${result.text ?: ""}"), modifier = Modifier.weight(1f), color = vectorInk, fontSize = 12.5.sp, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)

        Spacer(Modifier.width(6.dp))

        Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = vectorMuted)
    }
}
