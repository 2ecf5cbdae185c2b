/*
 * Starts the Compose UI edge to edge and hands the container that StudentApp built to AppRoot
 * inside VectorTheme.
 */
package ru.ralbevel.student

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.ralbevel.student.ui.AppRoot
import ru.ralbevel.student.ui.theme.VectorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The cast throws unless the application object is a StudentApp.
        val container = (application as StudentApp).container
        setContent { VectorTheme { AppRoot(container) } }
    }
}
