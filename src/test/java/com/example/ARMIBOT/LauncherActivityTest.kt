package com.example.ARMIBOT

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LauncherActivityTest : AppTest() {
    /** Starts whatever the manifest names as the launcher and returns the screen it opens. */
    private fun launch(): String? {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val launcher = Robolectric.buildActivity(type, intent).setup().get()
        assertTrue(launcher.isFinishing)
        return next(launcher)?.component?.className
    }

    @Test fun opensLoginWithoutSessionAndDeviceListWithOne() {
        assertEquals(LoginActivity::class.java.name, launch())
        logIn()
        assertEquals(DeviceListActivity::class.java.name, launch())
    }
}
