package com.example.ARMIBOT

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a tap on its icon does, against whatever armibot.api and armibot.mqtt name
 * (the stand-ins, see the README), and prints each screen it opens. Not one of the tests: surefire
 * runs it only when asked, with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val screen = build(intent)
            println("opened ${screen.javaClass.name}: ${screen.title}")
            intent = shadowOf(screen).nextStartedActivity
        }
    }
}
