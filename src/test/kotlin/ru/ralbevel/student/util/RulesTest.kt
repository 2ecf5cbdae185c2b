/*
 * Unit tests for pure helpers: base-URL normalising, joining media paths, lenient is_read parsing
 * through Gson, theory text parsed into blocks and its outline, date formatting and Russian labels
 * and plurals. Date checks pin the default time zone to UTC and restore it afterwards, since the
 * formatters read the default zone.
 */
package ru.ralbevel.student.util

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.api.ApiClient
import ru.ralbevel.student.data.model.PddTopic

/** The pure rules the jobs rest on: addresses, flexible booleans, theory markup, formatters. */
class RulesTest {

    @Test
    fun normalizeBaseGivesAPlainOrigin() {
        // Blank input gives the default host. A bare host gets http. Any path is dropped. An https
        // scheme is kept.
        assertEquals("http://student-api.example", ApiClient.normalizeBase("  "))
        assertEquals("http://school.example", ApiClient.normalizeBase("school.example/"))
        assertEquals("https://school.example", ApiClient.normalizeBase("https://school.example/api/index.php"))
        assertEquals("http://school.example", ApiClient.normalizeBase("http://school.example/api/"))
    }

    @Test
    fun absoluteUrlJoinsRelativePathsOnly() {
        // Blank paths give null, absolute URLs stay as they are, and a relative path joins the
        // base without a doubled slash.
        assertNull(absoluteUrl(" ", "http://a.example"))
        assertEquals("https://cdn.example/x.png", absoluteUrl("https://cdn.example/x.png", "http://a.example"))
        assertEquals("http://a.example/media/x.png", absoluteUrl("/media/x.png", "http://a.example/"))
    }

    @Test
    fun isReadAcceptsBooleansNumbersAndStrings() {
        fun read(v: String) = Gson().fromJson("""{"is_read": $v}""", PddTopic::class.java).is_read
        // Accepted true values are true, 1, and the strings TRUE and 1; string case is ignored, as
        // the TRUE sample shows.
        assertEquals(listOf(true, true, true, true), listOf("true", "1", "\"TRUE\"", "\"1\"").map(::read))
        assertEquals(listOf(false, false, false, false), listOf("false", "0", "null", "\"yes\"").map(::read))
        // An object value also reads as false.
        assertEquals(false, read("{\"a\": 1}"))
    }

    @Test
    fun parseTheoryBuildsBlocks() {
        val blocks = parseTheory(
            """
            Первый абзац **с выделением**.
            продолжение абзаца.

            Обгон
            Второй абзац.
            • один
            • два
            1) шаг
            2) шаг два

            Запомнить:
            - правило

            ![Знак](/media/sign.png)
            """.trimIndent()
        )
        // The opening paragraph is the lead, with ** removed and its two lines joined by a
        // newline. "Обгон" before text becomes a heading with id t1-обгон. The • and 1) lines form
        // unordered and ordered lists. "Запомнить:" with its dash line becomes a Remember block,
        // and the markdown image becomes an Image.
        assertEquals(
            listOf(
                TheoryBlock.Paragraph("Первый абзац с выделением.\nпродолжение абзаца.", lead = true),
                TheoryBlock.Heading("Обгон", "t1-обгон"),
                TheoryBlock.Paragraph("Второй абзац."),
                TheoryBlock.Bullets(listOf("один", "два"), ordered = false),
                TheoryBlock.Bullets(listOf("шаг", "шаг два"), ordered = true),
                TheoryBlock.Remember(listOf("правило")),
                TheoryBlock.Image("Знак", "/media/sign.png"),
            ),
            blocks,
        )
        // The outline lists only headings, as id-to-title pairs.
        assertEquals(listOf("t1-обгон" to "Обгон"), theoryOutline(blocks))
    }

    @Test
    fun datesAreReadFromServerFormats() {
        val zone = TimeZone.getDefault()
        // The default zone is global, so it is restored in finally even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("—", formatDate(null))
            assertEquals("5 мар.", formatDate("2025-03-05"))
            assertEquals("12 апреля 2025", formatDateLong("2025-04-12 10:00:00"))
            // Six fraction digits are cut to milliseconds, not added as minutes.
            assertEquals("5 мар., 10:15", formatDateTime("2025-03-05T10:15:00.999999+00:00"))
            // Text that is not a date is returned unchanged.
            assertEquals("не дата", formatDateTime("не дата"))
            val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
            // Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" are HH:mm, shown after "Сегодня" for a
            // time on the current day.
            assertEquals("Сегодня, " + now.substring(11, 16), formatDateTime(now))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun labelsAndPlurals() {
        // 1 and 21 take the singular, 3 takes the second form, and 11 and 25 take the third.
        assertEquals(listOf("вопрос", "вопроса", "вопросов", "вопросов", "вопрос"),
            listOf(1, 3, 11, 25, 21).map { pluralRu(it, "вопрос", "вопроса", "вопросов") })
        assertEquals("Тренировочный экзамен", testTypeLabel("training"))
        assertEquals("Тест", testTypeLabel(null))
        assertEquals("Обучение", studyStatusLabel("active"))
        assertEquals("—", studyStatusLabel(""))
        assertEquals("Перекрёсток", pointTypeLabel("intersection"))
        assertEquals("Сложный", difficultyLabel("hard"))
        assertEquals(3, readingMinutes(2500))
        // A short text still counts as one minute of reading.
        assertEquals(1, readingMinutes(100))
    }
}
