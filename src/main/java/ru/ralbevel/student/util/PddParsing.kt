/*
 * Splits plain-text theory into TheoryBlock items in a single pass over its lines. Each non-blank
 * line is checked in this order: image, a "Запомнить" list, a bullet or numbered list, a heading,
 * and otherwise paragraph text. Paragraph text builds up until a blank line or another block
 * flushes it. After the pass, the first paragraph is marked as the lead. Heading ids come from
 * slugify with a running counter, and theoryOutline reads them back.
 */
package ru.ralbevel.student.util

/**
 * Matches a whole line only. Group 1 is the alt text and group 2 is the source.
 */
private val imageRegex = Regex("""^!\[(.*?)]\((.+?)\)$""")
private val bulletRegex = Regex("^[•\\-—]\\s+")
private val numberedRegex = Regex("^\\d+[.)]\\s+")

/**
 * "Правила обгона" counts as a heading, but "Правила обгона." does not because of its final dot.
 * Lines over 80 chars, list lines and image lines are also not headings.
 */
private fun isHeading(line: String): Boolean {
    if (line.length > 80) return false
    if (Regex("""[.!?;]$""").containsMatchIn(line)) return false
    if (bulletRegex.containsMatchIn(line) || numberedRegex.containsMatchIn(line)) return false
    if (imageRegex.containsMatchIn(line)) return false
    return Regex("^[А-ЯЁA-Z«\"]").containsMatchIn(line)
}

/**
 * ("Знаки «Стоп»", 2) becomes "t2-знаки-стоп". The counter prefix keeps ids unique when two
 * headings have the same text.
 */
private fun slugify(text: String, index: Int): String {
    val base = text
        .lowercase()
        .replace(Regex("[«»\"(),.:;!?—–]"), " ")
        .trim()
        .replace(Regex("\\s+"), "-")
    return "t$index-${base.take(40)}"
}

fun parseTheory(content: String): List<TheoryBlock> {
    // Bold markers are removed first, so "**Запомнить**" still starts the remember list.
    val lines = content.replace("**", "").split("\n")
    val blocks = mutableListOf<TheoryBlock>()
    var headingCount = 0
    var paragraph = mutableListOf<String>()

    fun flushParagraph() {
        if (paragraph.isEmpty()) return
        blocks += TheoryBlock.Paragraph(text = paragraph.joinToString("\n").trim(), lead = false)
        paragraph = mutableListOf()
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i].trim()
        if (line.isEmpty()) {
            flushParagraph()
            i++
            continue
        }

        val imageMatch = imageRegex.matchEntire(line)
        if (imageMatch != null) {
            flushParagraph()
            blocks += TheoryBlock.Image(
                alt = imageMatch.groupValues[1],
                src = imageMatch.groupValues[2],
            )
            i++
            continue
        }

        // The "Запомнить" line itself is dropped. Items may use either marker. The first line that
        // is not an item is left for the main loop, because i is not moved past it. If there are
        // no items, nothing is added.
        if (line.startsWith("Запомнить", ignoreCase = true)) {
            flushParagraph()
            val items = mutableListOf<String>()
            i++
            while (i < lines.size && lines[i].trim().isEmpty()) i++
            while (i < lines.size) {
                val item = lines[i].trim()
                if (item.isEmpty()) break
                if (!numberedRegex.containsMatchIn(item) && !bulletRegex.containsMatchIn(item)) break
                items += item.replace(numberedRegex, "").replace(bulletRegex, "").trim()
                i++
            }
            if (items.isNotEmpty()) {
                blocks += TheoryBlock.Remember(items)
            }
            continue
        }

        if (bulletRegex.containsMatchIn(line) || numberedRegex.containsMatchIn(line)) {
            flushParagraph()
            // The first line fixes the marker, so a bullet line after numbered items starts a new
            // list. The current line always matches, so the list has at least one item.
            val ordered = numberedRegex.containsMatchIn(line)
            val items = mutableListOf<String>()
            val marker = if (ordered) numberedRegex else bulletRegex
            while (i < lines.size) {
                val item = lines[i].trim()
                if (item.isEmpty() || !marker.containsMatchIn(item)) break
                items += item.replace(marker, "").trim()
                i++
            }
            blocks += TheoryBlock.Bullets(items = items, ordered = ordered)
            continue
        }

        if (isHeading(line)) {
            flushParagraph()
            headingCount++
            blocks += TheoryBlock.Heading(text = line, id = slugify(line, headingCount))
            i++
            continue
        }

        paragraph += line
        i++
    }
    flushParagraph()

    // The lead goes to the first paragraph even if headings or images come before it.
    val firstParagraphIndex = blocks.indexOfFirst { it is TheoryBlock.Paragraph }
    if (firstParagraphIndex >= 0) {
        val firstParagraph = blocks[firstParagraphIndex] as TheoryBlock.Paragraph
        blocks[firstParagraphIndex] = firstParagraph.copy(lead = true)
    }
    return blocks
}

fun theoryOutline(blocks: List<TheoryBlock>): List<Pair<String, String>> =
    blocks.filterIsInstance<TheoryBlock.Heading>().map { it.id to it.text }
