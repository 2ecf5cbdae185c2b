/*
 * Defines the five sections of the main screen, each pairing a shown label with a rounded Material
 * icon.
 */
package ru.ralbevel.student.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The declaration order sets each tab's ordinal and the order in which entries and values() return
 * them.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    Home("Главная", Icons.Rounded.Home),
    Pdd("ПДД", Icons.Rounded.MenuBook),
    Route("Маршрут", Icons.Rounded.Map),
    Results("Итоги", Icons.Rounded.BarChart),
    Profile("Профиль", Icons.Rounded.Person)
}
