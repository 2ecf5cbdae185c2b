/*
 * Keeps the student's login session in a Preferences DataStore and exposes it as a Flow of
 * Session, with defaults for values not yet stored. Each save is a suspend edit of one or more
 * keys. Base URLs pass through ApiClient.normalizeBase both when saved and when read. clear
 * removes only the token, name and student ID, so the base URL, tenant and push token remain after
 * it.
 */
package ru.ralbevel.student.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.ralbevel.student.data.api.ApiClient

/**
 * The property delegate keeps a single DataStore for this file name, so every SessionStore
 * instance reads and writes the same data.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "vector_student_session")

class SessionStore(private val context: Context) {

    private object Keys {
        val token = stringPreferencesKey("token")
        val name = stringPreferencesKey("name")
        val studentId = intPreferencesKey("student_id")
        val baseUrl = stringPreferencesKey("base_url")
        val tenantId = stringPreferencesKey("tenant_id")
        val pushToken = stringPreferencesKey("push_token")
    }

    // Emits again after every edit. A missing token stays null, while a missing name or student ID
    // becomes "" or 0.
    val session: Flow<Session> = context.sessionDataStore.data.map { prefs ->
        Session(
            token     = prefs[Keys.token],
            name      = prefs[Keys.name] ?: "",
            studentId = prefs[Keys.studentId] ?: 0,
            // Адрес сервера по умолчанию, если он ещё не сохранён
            baseUrl   = ApiClient.normalizeBase(prefs[Keys.baseUrl] ?: "http://school-portal.example"),
            tenantId  = prefs[Keys.tenantId] ?: Tenant.SHADRINSK.id,
        )
    }

    // The tenantId parameter has a default, so a call that omits it overwrites any stored tenant
    // with Tenant.SHADRINSK.id.
    suspend fun saveLogin(token: String, name: String, studentId: Int, tenantId: String = Tenant.SHADRINSK.id) {
        context.sessionDataStore.edit {
            it[Keys.token]     = token
            it[Keys.name]      = name
            it[Keys.studentId] = studentId
            it[Keys.tenantId]  = tenantId
        }
    }

    suspend fun saveName(name: String) {
        context.sessionDataStore.edit { it[Keys.name] = name }
    }

    suspend fun saveBaseUrl(baseUrl: String) {
        context.sessionDataStore.edit { it[Keys.baseUrl] = ApiClient.normalizeBase(baseUrl) }
    }

    suspend fun savePushToken(token: String) {
        context.sessionDataStore.edit { it[Keys.pushToken] = token }
    }

    // Takes one snapshot instead of collecting the Flow, and returns null when no push token is
    // stored.
    suspend fun pushToken(): String? = context.sessionDataStore.data.first()[Keys.pushToken]

    suspend fun clearPushToken() {
        context.sessionDataStore.edit { it.remove(Keys.pushToken) }
    }

    suspend fun clear() {
        context.sessionDataStore.edit {
            it.remove(Keys.token)
            it.remove(Keys.name)
            it.remove(Keys.studentId)
        }
    }
}
