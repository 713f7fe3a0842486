/*
 * Routes app start to the device list when SessionStore reports a login, otherwise to the login
 * screen, then finishes so this screen is not left in the back stack.
 */
package com.example.ARMIBOT

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.ARMIBOT.net.SessionStore

/** 启动入口：已登录 → 设备列表；未登录 → 登录页 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionStore(this)
        val next = if (session.isLoggedIn()) {
            Intent(this, DeviceListActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(next)
        finish()
    }
}
