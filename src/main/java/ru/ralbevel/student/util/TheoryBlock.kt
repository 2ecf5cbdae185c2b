package ru.ralbevel.student.util

/**
 * Структурированный контент теоретического раздела.
 *
 * Только модель данных, без @Composable.
 */
sealed interface TheoryBlock {
    /** Подзаголовок внутри раздела. */
    data class Heading(val text: String, val id: String) : TheoryBlock

    /** Обычный абзац. lead=true — ведущий абзац раздела. */
    data class Paragraph(val text: String, val lead: Boolean = false) : TheoryBlock

    /** Блок «Запомни» — вынесенные тезисы. */
    data class Remember(val items: List<String>) : TheoryBlock

    /** Маркированный или нумерованный список. */
    data class Bullets(val items: List<String>, val ordered: Boolean) : TheoryBlock

    /** Изображение. */
    data class Image(val alt: String, val src: String) : TheoryBlock
}
