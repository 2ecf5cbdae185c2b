package ru.ralbevel.student.data.api

/** Ошибка API: код + человеческое сообщение. */
class ApiException(message: String, val code: Int = 0) : Exception(message) {
    val isUnauthorized get() = code == 401
}
