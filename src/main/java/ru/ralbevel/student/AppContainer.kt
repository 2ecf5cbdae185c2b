package ru.ralbevel.student

import android.content.Context
import ru.ralbevel.student.data.SessionStore
import ru.ralbevel.student.data.StudentRepository

/** Зависимости приложения: одно хранилище сессии и один репозиторий на процесс. */
class AppContainer(context: Context) {
    val repository = StudentRepository(SessionStore(context))
}
