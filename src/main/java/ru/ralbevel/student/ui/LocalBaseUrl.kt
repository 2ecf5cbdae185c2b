/*
 * Composition locals for a base URL and tenant city, with defaults.
 */
package ru.ralbevel.student.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalBaseUrl  = staticCompositionLocalOf<String> { "http://student-site.example" }
val LocalTenantCity = staticCompositionLocalOf<String> { "Шадринск" }
