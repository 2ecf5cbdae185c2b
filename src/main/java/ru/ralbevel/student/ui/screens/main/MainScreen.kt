/*
 * Hosts the student app's main area, where a saveable selected tab decides which screen fills the
 * space above a bottom tab bar. MainScreen owns that tab state. Child screens either change it
 * through lambdas that assign tab, or pass actions up through the callbacks MainScreen receives,
 * so navigation beyond the tabs stays with the caller. BottomBar only reads the current tab and
 * reports taps through onTabSelected, which writes the same state. Every tab screen is handed the
 * same repo instance.
 */
package ru.ralbevel.student.ui.screens.main

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.home.HomeScreen
import ru.ralbevel.student.ui.screens.pdd.PddScreen
import ru.ralbevel.student.ui.screens.profile.ProfileScreen
import ru.ralbevel.student.ui.screens.results.ResultsScreen
import ru.ralbevel.student.ui.screens.route.RoutesScreen
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed

@Composable
fun MainScreen(
    repo: StudentRepository,
    onOpenTopic: (Int, String) -> Unit,
    onStartTest: (String, Int?, Int?, Int?, String) -> Unit,
    onOpenChat: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenMistakes: () -> Unit,
    onOpenRoute: (Int) -> Unit,
    onOpenResult: (Int) -> Unit,
    onLogout: () -> Unit,
) {
    // rememberSaveable keeps the chosen tab when the activity is recreated, so rotation does not
    // jump back to Home. Enum values are Serializable, so no custom saver is needed.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    Column(Modifier.fillMaxSize().background(VectorBg)) {
        // weight(1f) gives the content all the height left after BottomBar is measured, which
        // keeps the bar pinned to the bottom edge.
        Box(Modifier.weight(1f)) {
            when (tab) {
                // Home's shortcuts to ПДД, routes and results switch tabs in place instead of
                // calling out. The exam shortcut calls onStartTest with type "exam", no topic, no
                // category and 20 questions.
                MainTab.Home -> HomeScreen(
                    repo = repo,
                    onOpenPdd = { tab = MainTab.Pdd },
                    onOpenTopic = onOpenTopic,
                    onOpenNotifications = onOpenNotifications,
                    onOpenMistakes = onOpenMistakes,
                    onOpenRoute = { tab = MainTab.Route },
                    onOpenChat = onOpenChat,
                    onStartExam = { onStartTest("exam", null, null, 20, "Пробный экзамен") },
                    onOpenResults = { tab = MainTab.Results },
                )
                // The ПДД tab starts tests by category, so the topic slot of onStartTest stays null.
                MainTab.Pdd -> PddScreen(repo, onOpenTopic) { type, categoryId, questionCount, title ->
                    onStartTest(type, null, categoryId, questionCount, title)
                }
                // Only this tab forwards the caller's onOpenRoute; Home's onOpenRoute merely
                // switches to this tab.
                MainTab.Route -> RoutesScreen(repo, onOpenRoute)
                MainTab.Results -> ResultsScreen(repo, onOpenResult)
                MainTab.Profile -> ProfileScreen(repo, onOpenNotifications, onOpenChat, onLogout)
            }
        }
        // A tap writes straight into tab, which recomposes the when above with the new screen.
        BottomBar(tab) { tab = it }
    }
}

@Composable
private fun BottomBar(
    tab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One item is drawn per MainTab entry, in declaration order. Each item is weighted
        // equally, so five entries would each get a fifth of the width.
        MainTab.entries.forEach { item ->
            val selected = item == tab
            // The tint fades between VectorRed and VectorMuted when the selection changes, and the
            // icon and label share it. Because the entry order never changes, each call keeps its
            // own animation state across recompositions.
            val tint by animateColorAsState(
                targetValue = if (selected) VectorRed else VectorMuted,
                label = "tab",
            )
            // clickable comes before padding, so the touch area includes the 2.dp padding.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTabSelected(item) }
                    .padding(vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The selected item gets a faint red pill at 8% alpha. clip precedes background,
                // so the fill follows the rounded corners.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) VectorRed.copy(alpha = .08f) else Color.Transparent)
                        .padding(horizontal = 13.dp, vertical = 4.dp),
                ) {
                    // The label also serves as the icon's content description for screen readers.
                    Icon(
                        item.icon,
                        item.label,
                        Modifier.size(21.dp),
                        tint,
                    )
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    text = item.label,
                    color = tint,
                    fontSize = 9.5.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}
