/*
 * Shows the current session's devices as cards and lets the user bind a new device or log out.
 * Every resume calls loadDevices, which fetches the list through ApiClient, replaces the devices
 * cache and then redraws the card container on the UI thread. Each card opens MainActivity for its
 * device, and the bind dialog reloads the list after a successful bind. A 401 on the list call, or
 * a confirmed logout, clears SessionStore and goes back to LoginActivity.
 */
package com.example.ARMIBOT

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.ARMIBOT.net.ApiClient
import com.example.ARMIBOT.net.ApiException
import com.example.ARMIBOT.net.DeviceInfo
import com.example.ARMIBOT.net.SessionStore
import org.json.JSONObject

/** 设备列表页 */
class DeviceListActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var api: ApiClient
    private lateinit var container: LinearLayout
    private lateinit var emptyHint: TextView
    private lateinit var btnBindDevice: Button
    private lateinit var btnLogout: TextView
    /**
     * Holds the last fetched list; renderDevices draws only from this cache, so it must be filled
     * before a redraw.
     */
    private val devices = mutableListOf<DeviceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)

        session = SessionStore(this)
        api = ApiClient(session)

        container = findViewById(R.id.deviceListContainer)
        emptyHint = findViewById(R.id.emptyHint)
        btnBindDevice = findViewById(R.id.btnBindDevice)
        btnLogout = findViewById(R.id.btnLogout)

        btnBindDevice.setOnClickListener { showBindDialog() }
        btnLogout.setOnClickListener { confirmLogout() }
    }

    /**
     * Reloading here refreshes the list each time the screen returns to the foreground, for
     * example when coming back from MainActivity.
     */
    override fun onResume() {
        super.onResume()
        loadDevices()
    }

    private fun loadDevices() {
        api.deviceList(object : ApiClient.ResultCallback<List<DeviceInfo>> {
            override fun onSuccess(data: List<DeviceInfo>) {
                // Clearing first makes each fetch replace the cache rather than append to it, so a
                // device never shows twice.
                devices.clear()
                devices.addAll(data)
                runOnUiThread { renderDevices() }
            }

            override fun onFailure(e: ApiException) {
                // Both branches touch views or start activities, so they are posted to the UI
                // thread.
                runOnUiThread {
                    // 登录失效：清除会话并回到登录页
                    if (e.code == 401) {
                        // Clearing the session before leaving means LauncherActivity's isLoggedIn
                        // check will also send the user to login next time.
                        session.clear()
                        startActivity(Intent(this@DeviceListActivity, LoginActivity::class.java))
                        finish()
                        return@runOnUiThread
                    }
                    Toast.makeText(this@DeviceListActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun renderDevices() {
        // Old cards are dropped before new ones are added, since renderDevices runs after every
        // load.
        container.removeAllViews()
        // The hint shows only when the fetch returned no devices.
        emptyHint.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE

        for (d in devices) {
            container.addView(buildCard(d))
        }
    }

    private fun buildCard(device: DeviceInfo): View {
        // Inflating against container with attachToRoot false applies its layout params without
        // adding the card; renderDevices adds it.
        val card = LayoutInflater.from(this).inflate(R.layout.item_device, container, false)
        card.findViewById<TextView>(R.id.tvDeviceName).text = device.name
        card.findViewById<TextView>(R.id.tvDeviceId).text = device.deviceId
        // Null or empty parts are skipped, so productName "Arm" with chip "" gives "Arm", and both
        // present give "Arm · X1".
        val meta = listOfNotNull(device.productName, device.chip)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        card.findViewById<TextView>(R.id.tvDeviceMeta).text = meta

        val tvOnline = card.findViewById<TextView>(R.id.tvOnline)
        if (device.online) {
            tvOnline.text = getString(R.string.online)
            tvOnline.setTextColor(0xFF4CAF50.toInt())
        } else {
            tvOnline.text = getString(R.string.offline)
            tvOnline.setTextColor(0xFF9E9E9E.toInt())
        }

        card.findViewById<Button>(R.id.btnEnterControl).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                // MainActivity is handed the device through these two extra keys.
                putExtra("device_id", device.deviceId)
                putExtra("device_name", device.name)
            }
            startActivity(intent)
        }
        return card
    }

    private fun showBindDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_bind_device, null)
        val etId = view.findViewById<EditText>(R.id.etBindDeviceId)
        val etCode = view.findViewById<EditText>(R.id.etPairCode)
        val etName = view.findViewById<EditText>(R.id.etBindName)

        // The dialog uses the layout's own buttons rather than builder buttons, so it stays open
        // until dismissed in code.
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<Button>(R.id.btnCancelBind).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnConfirmBind).setOnClickListener {
            val deviceId = etId.text.toString().trim()
            val code = etCode.text.toString().trim()
            val name = etName.text.toString().trim()
            // Both the device id and the pair code are required; the name is optional.
            if (deviceId.isEmpty() || code.isEmpty()) {
                toast("请填写设备编号和配对码")
                return@setOnClickListener
            }
            // A blank name is sent as null rather than as an empty string.
            api.bindDevice(deviceId, code, name.ifEmpty { null }, object : ApiClient.ResultCallback<JSONObject> {
                override fun onSuccess(data: JSONObject) {
                    runOnUiThread {
                        dialog.dismiss()
                        toast("绑定成功")
                        // After a bind the list is fetched again so the new device appears.
                        loadDevices()
                    }
                }

                override fun onFailure(e: ApiException) {
                    // On failure the dialog stays open so the input can be corrected.
                    runOnUiThread { toast(e.message) }
                }
            })
        }
        dialog.show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_logout)
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("退出") { _, _ ->
                session.clear()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun toast(msg: String?) {
        // A null message is shown as empty text.
        Toast.makeText(this, msg.orEmpty(), Toast.LENGTH_LONG).show()
    }
}
