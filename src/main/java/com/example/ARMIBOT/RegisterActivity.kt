/*
 * Checks registration input locally, then submits it through ApiClient and closes the screen on
 * success without logging in. The checks run in order and stop at the first failure, so each tap
 * shows at most one toast. SessionStore and ApiClient are created in onCreate the same way as on
 * the login screen. Results arrive through callbacks that switch to the UI thread before touching
 * views.
 */
package com.example.ARMIBOT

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
 * 注册页：创建账号。
 * 校验规则：用户名 3-32 位字母/数字/下划线，邮箱与手机号至少填一项，密码 ≥8 位。
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var api: ApiClient

    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var etPassword2: EditText
    private lateinit var btnRegister: Button
    private lateinit var linkLogin: TextView

    /**
     * Matches the whole string: "ab" fails as too short, "a_b9" passes, and any space or hyphen
     * fails.
     */
    private val userRegex = Regex("^[A-Za-z0-9_]{3,32}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        session = SessionStore(this)
        api = ApiClient(session)

        etUsername = findViewById(R.id.etUsername)
        etEmail = findViewById(R.id.etEmail)
        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        etPassword2 = findViewById(R.id.etPassword2)
        btnRegister = findViewById(R.id.btnRegister)
        linkLogin = findViewById(R.id.linkLogin)

        btnRegister.setOnClickListener { doRegister() }
        linkLogin.setOnClickListener { finish() }
    }

    private fun doRegister() {
        // Username, email and phone are trimmed but the passwords are not, so a trailing space
        // counts toward the 8 characters and must match in both fields.
        val u = etUsername.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val pwd = etPassword.text.toString()
        val pwd2 = etPassword2.text.toString()

        if (!userRegex.matches(u)) { toast("用户名需 3-32 位字母、数字或下划线"); return }
        // Either contact field alone is enough; both may be filled.
        if (email.isEmpty() && phone.isEmpty()) { toast("邮箱与手机号至少填写一项"); return }
        if (pwd.length < 8) { toast("密码至少 8 位"); return }
        if (pwd != pwd2) { toast("两次输入的密码不一致"); return }

        // Kept disabled until either callback re-enables it.
        btnRegister.isEnabled = false
        btnRegister.text = "注册中…"

        // A blank email or phone is sent as null rather than as an empty string.
        api.register(u, email.ifEmpty { null }, phone.ifEmpty { null }, pwd,
            object : ApiClient.ResultCallback<JSONObject> {
                override fun onSuccess(data: JSONObject) {
                    runOnUiThread {
                        btnRegister.isEnabled = true
                        btnRegister.text = getString(R.string.btn_register)
                        toast("注册成功，请登录")
                        // Success only closes this screen; the user still has to log in.
                        finish()
                    }
                }
                override fun onFailure(e: ApiException) {
                    runOnUiThread {
                        btnRegister.isEnabled = true
                        btnRegister.text = getString(R.string.btn_register)
                        toast(e.message)
                    }
                }
            })
    }

    private fun toast(msg: String?) =
        Toast.makeText(this, msg ?: "", Toast.LENGTH_LONG).show()
}
