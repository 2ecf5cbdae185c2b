/*
 * Turns server timestamp strings into short Russian date and time text, and maps server codes for
 * study status, test type, difficulty and route point type to Russian labels. Parsing tries a
 * fixed list of patterns in UTC, and formatting shows the result in the device's default zone.
 * Blank input gives an empty string or a dash, and text no pattern can read is returned unchanged.
 */
package ru.ralbevel.student.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Tried in order and the first match wins. parse may match only the start of the text, so the bare
 * "yyyy-MM-dd" stays last or it would drop the time part.
 */
private val serverPatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss.SSSSSSXXX",
    "yyyy-MM-dd HH:mm:ss.SSSXXX",
    "yyyy-MM-dd HH:mm:ssXXX",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd",
)

/**
 * The default zone is read once, when these are created. For example, 21:30 UTC shows as 00:30 on
 * the next day in UTC+3.
 */
private val dayFormat = SimpleDateFormat("d MMM", Locale("ru")).apply { timeZone = TimeZone.getDefault() }
private val timeFormat = SimpleDateFormat("HH:mm", Locale("ru")).apply { timeZone = TimeZone.getDefault() }

private fun parseServerDate(raw: String): Date? {
    // Cuts any longer fraction to three digits, so ".123456Z" becomes ".123Z". SimpleDateFormat
    // reads S as milliseconds, not as a decimal fraction.
    val normalized = raw.replace(Regex("(\\.\\d{3})\\d+"), "$1")
    for (pattern in serverPatterns) {
        // Without an offset in the text, the time is read as UTC. Non-lenient parsing rejects
        // out-of-range fields such as month 13.
        val fmt = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
        // A parse failure throws, and runCatching turns it into null so the next pattern is tried.
        val parsed = runCatching { fmt.parse(normalized) }.getOrNull()
        if (parsed != null) return parsed
    }
    return null
}

/** Дата и время в локальной зоне. */
fun formatDateTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val date = parseServerDate(raw) ?: return raw
    // Both calendars use the default zone, so "today" means the device's local day.
    val today = Calendar.getInstance()
    val other = Calendar.getInstance().apply { time = date }
    return if (
        today.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    ) {
        "Сегодня, ${timeFormat.format(date)}"
    } else {
        "${dayFormat.format(date)}, ${timeFormat.format(date)}"
    }
}

/** Короткая дата «12 апр». */
fun formatDate(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    val date = parseServerDate(raw) ?: return raw
    return dayFormat.format(date)
}

fun formatDateLong(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    val date = parseServerDate(raw) ?: return raw
    // A new formatter on each call, so it keeps whatever default zone the JVM has at that moment.
    return SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(date)
}

fun studyStatusLabel(value: String?): String = when (value) {
    "studying" -> "Обучение"
    "blocked" -> "Заблокирован"
    "active" -> "Обучение"
    "completed" -> "Завершено"
    "paused" -> "Приостановлено"
    "expelled" -> "Отчислен"
    null, "" -> "—"
    else -> if (value.isNullOrBlank()) "—" else value
}

/**
 * 5000 chars gives 6.0 and so 6 minutes, while 500 chars gives 0.6, which truncates to 0 and is
 * raised to 1.
 */
fun readingMinutes(chars: Int): Int = maxOf(1, ((chars / 1000.0) * 1.2).toInt())

/**
 * For 21 it gives one, 23 gives few, and 11 or 13 give many. Negative values have negative
 * remainders, so they always get many.
 */
fun pluralRu(value: Int, one: String, few: String, many: String): String {
    val mod10 = value % 10
    val mod100 = value % 100
    return when {
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && (mod100 !in 12..14) -> few
        else -> many
    }
}

fun testTypeLabel(type: String?): String = when (type) {
    "exam" -> "Экзамен"
    "category" -> "Пробный экзамен"
    "topic" -> "Тест по теме"
    "random" -> "Случайные вопросы"
    "mistakes" -> "Работа над ошибками"
    "marathon" -> "Марафон ПДД"
    "train_exam", "training" -> "Тренировочный экзамен"
    else -> "Тест"
}

fun difficultyLabel(value: String?): String = when (value) {
    "easy" -> "Простой"
    "hard" -> "Сложный"
    else -> "Обычный"
}

/**
 * A null input stays null, and text no pattern can read also gives null.
 */
fun parseServerTime(raw: String?): Date? = raw?.let { parseServerDate(it) }

/** Подписи типов точек маршрута. */
fun pointTypeLabel(type: String?): String = when (type) {
    "turn_left" -> "Поворот налево"
    "turn_right" -> "Поворот направо"
    "u_turn" -> "Разворот"
    "turn" -> "Поворот"
    "intersection" -> "Перекрёсток"
    "roundabout" -> "Круговое движение"
    "crosswalk" -> "Пешеходный переход"
    "school" -> "Дети / школа"
    "stop" -> "Остановка"
    "railway" -> "Железнодорожный переезд"
    "tunnel" -> "Тоннель"
    "bridge" -> "Мост"
    "uphill" -> "Подъём"
    "lane_change" -> "Перестроение"
    "start", "finish" -> "Ориентир"
    null, "" -> "Точка маршрута"
    else -> "Точка маршрута"
}
