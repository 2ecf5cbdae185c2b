/*
 * Builds the one AppContainer for the process before any activity reads it, then starts the
 * RuStore push client.
 */
package ru.ralbevel.student

import android.app.Application
import ru.rustore.sdk.pushclient.RuStorePushClient

class StudentApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        RuStorePushClient.init(this)
    }
}
