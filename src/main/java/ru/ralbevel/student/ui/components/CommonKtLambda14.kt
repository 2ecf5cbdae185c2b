package ru.ralbevel.student.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so each invoke repeats one identical lambda14 call with them.
 */
class CommonKtLambda14(
    private val changed0: Int,
    private val modifier: Modifier,
    private val elevation: Float,
    private val padding: Float,
    private val color: Long,
    private val contentColor: Long,
    private val content: Function2<Composer, Int, Unit>,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The captured values go first, in their stored order; the composer and changed passed to
        // invoke go last.
        CommonKt.lambda14(
            changed0,
            modifier,
            elevation,
            padding,
            color,
            contentColor,
            content,
            changed1,
            changed2,
            composer,
            changed,
        )
    }
}
