package ru.ralbevel.student.data

/**
 * Сохранённая сессия ученика. tenant, city, assetBaseUrl и isLoggedIn выводятся из сохранённых полей.
 */
data class Session(
    val token: String?,
    val name: String,
    val studentId: Int,
    val baseUrl: String,
    val tenantId: String,
) {
    val tenant: Tenant get() = Tenant.fromId(tenantId)
    val city: String get() = tenant.city
    /** Origin, к которому приклеиваются относительные пути медиа. */
    val assetBaseUrl: String get() = baseUrl
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
}
