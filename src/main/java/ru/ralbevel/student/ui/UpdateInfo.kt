package ru.ralbevel.student.ui

/**
 * Built by AppRoot's update check and read by its update dialog.
 */
internal data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val minVersionCode: Int,
    val url: String,
    val message: String,
)
