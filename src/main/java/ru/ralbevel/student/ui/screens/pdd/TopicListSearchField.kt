/*
 * Renders a single-line outlined search field as a lazy-list item. Its text comes from localQuery,
 * and each edit is stored there and then passed to onQueryChange, so both the state holder and the
 * callback see every keystroke.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed

internal class TopicListSearchField(
    private val localQuery: MutableState<String>,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // onValueChange writes localQuery before it calls onQueryChange, so the field shows the
        // new text even if the callback ignores it. The keyboard offers a search action, but its
        // handler is empty, so pressing it neither changes the query nor notifies anyone, and
        // query changes arrive only through onValueChange. The container is white in both focus
        // states, so the background does not change when focus moves.
        OutlinedTextField(
            value = localQuery.value,
            onValueChange = {
                localQuery.value = it
                onQueryChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text("Поиск темы…")
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = null,
                    tint = VectorMuted,
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {}),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = VectorRed,
                focusedBorderColor = VectorRed,
                unfocusedBorderColor = VectorLine,
            ),
        )
    }
}
