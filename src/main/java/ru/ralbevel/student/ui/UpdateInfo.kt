package ru.ralbevel.student.ui

/**
 * Private to this file, so only code in UpdateInfo.kt can use it.
 */
private data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val minVersionCode: Int,
    val url: String,
    val message: String,
)
