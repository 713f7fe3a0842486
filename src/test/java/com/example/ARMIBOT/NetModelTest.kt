/*
 * Checks DeviceInfo.fromJson's fallbacks and SessionStore.isLoggedIn on objects built in place,
 * with no server traffic.
 */
package com.example.ARMIBOT

import com.example.ARMIBOT.net.DeviceInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetModelTest : AppTest() {
    @Test fun deviceInfoFallsBackForMissingFields() {
        // Status must be lowercase online and has_camera exactly 1; a missing name falls back to
        // device_id, a missing id to 0 and the video mode to none.
        val bare = DeviceInfo.fromJson(JSONObject("""{"device_id":"CAR-9","status":"Online","has_camera":2}"""))
        assertEquals(listOf(0L, "CAR-9", false, "", "", false, "none"),
            listOf(bare.id, bare.name, bare.online, bare.productName, bare.chip, bare.hasCamera, bare.videoMode))
        val full = DeviceInfo.fromJson(JSONObject("""{"device_id":"CAR-1","name":"小车","status":"online","has_camera":1}"""))
        assertEquals(listOf("小车", true, true), listOf(full.name, full.online, full.hasCamera))
    }

    @Test fun loggedInNeedsTokenAndPositiveUserId() {
        val store = session
        store.accessToken = "tok"
        // Logged in needs a non-empty token and a user id above 0.
        store.userId = 0
        assertFalse(store.isLoggedIn())
        store.userId = 7
        assertTrue(store.isLoggedIn())
        store.accessToken = ""
        assertFalse(store.isLoggedIn())
        logIn()
        // After clear, role still reads user.
        store.clear()
        assertFalse(store.isLoggedIn())
        assertEquals("user", store.role)
    }
}
