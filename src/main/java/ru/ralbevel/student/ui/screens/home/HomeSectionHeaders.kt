/*
 * Provides the Home screen's list section titles as composable lambdas with a LazyItemScope
 * receiver, so each can be passed directly as a lazy list item's content; both draw a titleLarge
 * Text in VectorInk.
 */
package ru.ralbevel.student.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ralbevel.student.ui.theme.VectorInk

/** Заголовки разделов списка на экране Главная. */
internal object HomeSectionHeaders {
  val quickAccessHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Быстрый доступ",
      modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
      color = VectorInk,
      style = MaterialTheme.typography.titleLarge,
    )
  }

  /**
   * Same padding and style as quickAccessHeader; change both together to keep the headers
   * consistent.
   */
  val lastResultHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Последний результат",
      modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
      color = VectorInk,
      style = MaterialTheme.typography.titleLarge,
    )
  }
}
