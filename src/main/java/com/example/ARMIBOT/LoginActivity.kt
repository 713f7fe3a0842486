/*
 * Collects an account and password and sends them through ApiClient. On success it stores the
 * returned tokens and user fields in SessionStore, then opens the device list. The SessionStore
 * instance is handed to ApiClient in onCreate, so both share it. The fields must be bound in
 * onCreate before any click reaches doLogin. Both result paths restore the button on the UI
 * thread, since the views may only be touched there.
 */
package com.example.ARMIBOT

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.ARMIBOT.net.ApiClient
import com.example.ARMIBOT.net.ApiException
import com.example.ARMIBOT.net.SessionStore
import org.json.JSONObject

/**
 * 登录页：登录成功后把 token + 用户信息写入 SessionStore，
 * 然后跳转到设备列表页。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var api: ApiClient

    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var linkRegister: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        session = SessionStore(this)
        api = ApiClient(session)

        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        linkRegister = findViewById(R.id.linkRegister)

        btnLogin.setOnClickListener { doLogin() }
        linkRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun doLogin() {
        // Only the account is trimmed; the password is sent exactly as typed, spaces included.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString()

        if (account.isEmpty() || password.isEmpty()) {
            toast("请输入账号和密码")
            return
        }

        // Stays disabled until a result arrives, so repeated taps do not start parallel logins.
        btnLogin.isEnabled = false
        btnLogin.text = "登录中…"

        api.login(account, password, object : ApiClient.ResultCallback<JSONObject> {
            override fun onSuccess(data: JSONObject) {
                val accessToken = data.optString("access_token", "")
                val refreshToken = data.optString("refresh_token", "")
                // A missing user object falls back to id -1, an empty username and role "user";
                // e.g. {"user":{"username":"bob"}} saves id -1, "bob", "user".
                val user = data.optJSONObject("user")
                session.saveLogin(
                    accessToken,
                    refreshToken,
                    user?.optLong("id", -1) ?: -1,
                    user?.optString("username", "") ?: "",
                    user?.optString("role", "user") ?: "user"
                )
                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = getString(R.string.btn_login)
                    startActivity(Intent(this@LoginActivity, DeviceListActivity::class.java))
                    // Finishing removes the login screen from the back stack, so Back from the
                    // device list does not return here.
                    finish()
                }
            }

            override fun onFailure(e: ApiException) {
                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = getString(R.string.btn_login)
                    toast(e.message)
                }
            }
        })
    }

    private fun toast(msg: String?) =
        Toast.makeText(this, msg ?: "", Toast.LENGTH_LONG).show()
}
