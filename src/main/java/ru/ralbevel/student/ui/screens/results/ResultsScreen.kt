package ru.ralbevel.student.ui.screens.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.AppContainer
import ru.ralbevel.student.ui.components.AppBackground
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NavIcon
import ru.ralbevel.student.ui.theme.BgDark
import ru.ralbevel.student.ui.theme.MutedText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsScreen(
    app: AppContainer,
    onOpenResult: (id: Int) -> Unit,
    onBack: () -> Unit,
) {
    // viewModel returns the instance already held by the current owner, so the factory and
    // app.studentRepo are used only on first creation; the refresh button reuses that instance.
    val vm: ResultsViewModel = viewModel(factory = ResultsViewModel.factory(app.studentRepo))

    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = { Text("Мои результаты", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { NavIcon(Icons.AutoMirrored.Rounded.ArrowBack, onBack) },
                actions = {
                    IconButton(onClick = { vm.load() }) {
                        Icon(Icons.Rounded.Refresh, "Обновить", tint = Color.White.copy(alpha = 0.7f))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { inner ->
        AppBackground(modifier = Modifier.padding(inner)) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order sets priority: a reload shows the spinner even when results exist,
                // and an error hides any list kept from an earlier load. The empty message appears
                // only after a load that succeeded.
                when {
                    vm.loading -> LoadingBox()
                    // error is a delegated state property, so the check above does not smart-cast
                    // it and !! is needed. Retry calls load again.
                    vm.error != null -> ErrorBox(vm.error!!, vm::load)
                    vm.results.isEmpty() -> EmptyBox("Результатов пока нет")
                    else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The header is one item so it scrolls with the cards; spacedBy adds 12 dp
                        // after it on top of the 6 dp spacer.
                        item {
                            Text("История прохождений", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Spacer(Modifier.height(4.dp))
                            Text("Открой любой результат, чтобы посмотреть разбор ответов", color = MutedText, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                        }
                        items(vm.results) { r -> ResultCard(r, onOpenResult) }
                    }
                }
            }
        }
    }
}
