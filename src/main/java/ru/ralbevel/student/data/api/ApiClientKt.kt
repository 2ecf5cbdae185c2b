@file:JvmName("ApiClientKt")

package ru.ralbevel.student.data.api

import com.google.gson.JsonObject

const val DEFAULT_BASE_URL = "http://student-api.example"

/** Распарсить ответ в тип [T] (Gson). */
inline fun <reified T> JsonObject.decode(): T = ApiClient.gson.fromJson(this, T::class.java)
