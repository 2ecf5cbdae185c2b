/*
 * On dispose, sets the navigation bar's light-appearance flag back to the saved value, and does
 * nothing if no value was saved or the controller is null.
 */
package ru.ralbevel.student.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class NavigationBarAppearanceRestore(
    private val previous: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        if (previous != null) {
            controller?.isAppearanceLightNavigationBars = previous
        }
    }
}
