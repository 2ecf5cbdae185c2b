package ru.ralbevel.student.data

/** Бэкенд Кургана: полный URL модуля API. Хост можно переопределить свойством kurgan.api.host. */
object KurganApi {
    private val host: String get() = System.getProperty("kurgan.api.host") ?: "https://functions.poehali.dev"

    fun url(module: String): String = "$host/FUNCTION_ID?module=$module"
}
