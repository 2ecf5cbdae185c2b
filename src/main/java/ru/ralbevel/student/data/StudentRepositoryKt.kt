@file:JvmName("StudentRepositoryKt")

package ru.ralbevel.student.data

/** Нормализация медиа-URL: относительный путь приклеивается к базе, абсолютный возвращается как есть. */
fun absoluteUrl(raw: String?, baseUrl: String): String? {
    if (raw.isNullOrBlank()) return null
    val s = raw.trim()
    val abs = if (s.startsWith("http://") || s.startsWith("https://")) s
    else baseUrl.trimEnd('/') + "/" + s.trimStart('/')
    return abs
}
