/*
 * Checks LoginActivity's request, what it stores, its empty-input check and how it recovers from a
 * refusal. screen is lazy, so the activity starts through setup() on first use, after any reply
 * the test has queued.
 */
package com.example.ARMIBOT

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginActivityTest : AppTest() {
    private val screen by lazy { start<LoginActivity>() }

    private fun login(account: String, password: String) {
        screen.type(R.id.etAccount, account)
        screen.type(R.id.etPassword, password)
        screen.click(R.id.btnLogin)
    }

    @Test fun successSavesSessionAndOpensDeviceList() {
        ok("""{"access_token":"acc","refresh_token":"ref","user":{"id":7,"username":"alice","role":"admin"}}""")
        // The account is trimmed, but the password is sent exactly as typed.
        login(" alice ", " pw ")
        val body = request().json()
        assertEquals("alice", body.getString("account"))
        assertEquals(" pw ", body.getString("password"))
        assertEquals("android-app", body.getString("device"))
        until { screen.isFinishing }
        assertTrue(session.isLoggedIn())
        // Token and role come from the reply, not from the input.
        assertEquals("acc", session.accessToken)
        assertEquals("admin", session.role)
        assertEquals(DeviceListActivity::class.java.name, next(screen)?.component?.className)
    }

    @Test fun emptyFieldStopsBeforeAnyRequest() {
        // Blank after trimming counts as empty, so nothing reaches the server.
        login("  ", "secret123")
        assertEquals("请输入账号和密码", toast())
        assertEquals(0, server.requestCount)
    }

    @Test fun failureShowsMessageAndReenablesButton() {
        reply("""{"code":400,"message":"账号或密码错误"}""", 400)
        login("alice", "bad")
        until { toast() == "账号或密码错误" }
        // After a refusal the button is expected enabled again with its original label.
        val button = screen.findViewById<Button>(R.id.btnLogin)
        assertTrue(button.isEnabled)
        assertEquals("登录", button.text)
        assertFalse(session.isLoggedIn())
    }

    @Test fun registerLinkOpensRegistration() {
        screen.click(R.id.linkRegister)
        assertEquals(RegisterActivity::class.java.name, next(screen)?.component?.className)
    }
}
