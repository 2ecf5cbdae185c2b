/*
 * Maps a saved tenant id to one of two fixed connection points, each with a city and display
 * title.
 */
package ru.ralbevel.student.data

/** Известные точки подключения. Неизвестный id даёт SHADRINSK. */
enum class Tenant(val id: String, val city: String, val title: String) {
    SHADRINSK("shadrinsk", "Шадринск", "Вектор · Шадринск"),
    KURGAN("kurgan", "Курган", "Вектор · Курган");

    companion object {
        /**
         * Matching is exact, so "Kurgan" or " kurgan" also falls back.
         */
        fun fromId(id: String?): Tenant = entries.firstOrNull { it.id == id } ?: SHADRINSK
    }
}
