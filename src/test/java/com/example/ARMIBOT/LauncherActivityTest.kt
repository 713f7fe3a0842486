package com.example.ARMIBOT

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherActivityTest : AppTest() {
    /** Starts whatever the manifest names as the launcher and returns the screen it opens. */
    private fun launch(): String? {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = build(intent)
        assertTrue(launcher.isFinishing)
        return next(launcher)?.component?.className
    }

    @Test fun opensLoginWithoutSessionAndDeviceListWithOne() {
        assertEquals(LoginActivity::class.java.name, launch())
        logIn()
        assertEquals(DeviceListActivity::class.java.name, launch())
    }
}
