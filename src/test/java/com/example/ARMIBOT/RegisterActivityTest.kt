/*
 * Checks RegisterActivity's validation order and its request. Each register call overwrites all
 * five fields on the same lazily started screen, and the rules stop at the first failure with a
 * toast.
 */
package com.example.ARMIBOT

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterActivityTest : AppTest() {
    private val screen by lazy { start<RegisterActivity>() }

    /**
     * pwd2 defaults to pwd, so omitting it passes the match check.
     */
    private fun register(user: String, email: String, phone: String, pwd: String, pwd2: String = pwd) {
        screen.type(R.id.etUsername, user)
        screen.type(R.id.etEmail, email)
        screen.type(R.id.etPhone, phone)
        screen.type(R.id.etPassword, pwd)
        screen.type(R.id.etPassword2, pwd2)
        screen.click(R.id.btnRegister)
    }

    @Test fun validFormIsSentAndReturnsToLogin() {
        ok()
        // The username is trimmed, and the empty phone is left out of the body.
        register(" alice_1 ", "a@x.cn", "", "secret123")
        val req = request()
        assertEquals("/api/auth/register", req.path)
        val body = req.json()
        assertEquals("alice_1", body.getString("username"))
        assertEquals("a@x.cn", body.getString("email"))
        assertFalse(body.has("phone"))
        assertEquals("secret123", body.getString("password"))
        assertEquals("zh", body.getString("language"))
        until { screen.isFinishing }
        assertEquals("注册成功，请登录", toast())
    }

    @Test fun rulesStopAtTheFirstFailureWithoutARequest() {
        // Traced failures: ab has 2 characters, under 3; then no email or phone; then 1234567 has
        // 7, one under 8; then 12345678 and 12345679 differ in the last digit.
        register("ab", "", "", "1", "2")
        assertEquals("用户名需 3-32 位字母、数字或下划线", toast())
        register("alice", "", "", "1", "2")
        assertEquals("邮箱与手机号至少填写一项", toast())
        register("alice", "", "13800000000", "1234567", "2")
        assertEquals("密码至少 8 位", toast())
        register("alice", "", "13800000000", "12345678", "12345679")
        assertEquals("两次输入的密码不一致", toast())
        assertEquals(0, server.requestCount)
    }

    @Test fun serverRefusalIsShownAndButtonComesBack() {
        // On refusal the screen stays open, and the button is expected back, enabled, with its
        // label.
        reply("""{"code":409,"message":"用户名已被占用"}""", 409)
        register("alice", "", "13800000000", "secret123")
        until { toast() == "用户名已被占用" }
        val button = screen.findViewById<Button>(R.id.btnRegister)
        assertTrue(button.isEnabled)
        assertEquals("注册", button.text)
        assertFalse(screen.isFinishing)
    }
}
