/*
 * Light state is held only by CarPoseView: each light button reads its three flags, flips one, and
 * setLights redraws and sends all three. Telemetry polling follows the resumed state through one
 * main-looper Handler, posted in onResume and removed in onPause. API callbacks can run on other
 * threads, so view work from them goes through runOnUiThread. The connect button reads
 * isMqttConnected to choose between closing the current socket and opening a new one; this class
 * never assigns that flag and hands itself to WsListener.
 */
package com.example.ARMIBOT

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.ARMIBOT.net.ApiClient
import com.example.ARMIBOT.net.ApiException
import com.example.ARMIBOT.net.SessionStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject

/**
 * 控制页：经 WebSocket 连接 MQTT 代理，摇杆与灯光按钮通过 ApiClient 下发设备指令，
 * 遥测姿态驱动 CarPoseView。
 */
class MainActivity : AppCompatActivity() {

    lateinit var btnMQTTConnect: Button
    var isMqttConnected = false
    var phoneConnectMode = ""

    private lateinit var api: ApiClient
    /**
     * Empty when the intent has no device_id extra, and that empty id is still used for telemetry,
     * commands and the MQTT client id.
     */
    private lateinit var deviceId: String
    private lateinit var carPoseView: CarPoseView
    private lateinit var tvAngles: TextView
    private lateinit var tvLog: TextView

    private val client = OkHttpClient()
    /**
     * Reassigned on every connect and never set back to null, so onDestroy closes the socket from
     * the latest connect.
     */
    private var webSocket: WebSocket? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Polls the device's pose about once a second while the screen is resumed. */
    private val pollTelemetry = object : Runnable {
        override fun run() {
            api.telemetry(deviceId, object : ApiClient.ResultCallback<JSONObject> {
                override fun onSuccess(data: JSONObject) {
                    val roll = data.optDouble("roll", 0.0).toFloat()
                    val pitch = data.optDouble("pitch", 0.0).toFloat()
                    val yaw = data.optDouble("yaw", 0.0).toFloat()
                    runOnUiThread {
                        carPoseView.updatePose(roll, pitch, yaw)
                        tvAngles.text = "Roll %.1f°  Pitch %.1f°  Yaw %.1f°".format(roll, pitch, yaw)
                    }
                }

                override fun onFailure(e: ApiException) {
                    runOnUiThread { logMessage("姿态获取失败：${e.message}") }
                }
            })
            // Queued as soon as the request starts, not when it answers, so polls keep a
            // one-second rhythm and a slow reply can overlap the next poll.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // With no extras the id is empty and the title, which falls back to the id, is empty too.
        deviceId = intent.getStringExtra("device_id") ?: ""
        title = intent.getStringExtra("device_name") ?: deviceId
        api = ApiClient(SessionStore(this))

        btnMQTTConnect = findViewById(R.id.btn_mqtt_connect)
        carPoseView = findViewById(R.id.carPoseView)
        tvAngles = findViewById(R.id.tv_angles)
        tvLog = findViewById(R.id.tv_log)

        btnMQTTConnect.setOnClickListener { if (isMqttConnected) webSocket?.close(1000, null) else connect() }
        // Only the drawing is reset; nothing is sent to the device.
        findViewById<Button>(R.id.btn_zero_pose).setOnClickListener { carPoseView.resetPose() }
        findViewById<Button>(R.id.btn_front_light).setOnClickListener {
            setLights(!carPoseView.isFrontLightOn, carPoseView.isMiddleLightOn, carPoseView.isRearLightOn)
        }
        findViewById<Button>(R.id.btn_mid_light).setOnClickListener {
            setLights(carPoseView.isFrontLightOn, !carPoseView.isMiddleLightOn, carPoseView.isRearLightOn)
        }
        findViewById<Button>(R.id.btn_rear_light).setOnClickListener {
            setLights(carPoseView.isFrontLightOn, carPoseView.isMiddleLightOn, !carPoseView.isRearLightOn)
        }

        findViewById<LeftJoystickView>(R.id.left_joystick_view).setOnJoystickMoveListener(
            object : LeftJoystickView.OnJoystickMoveListener {
                override fun onValueChanged(x: Float, y: Float, angle: Int, power: Int) {
                    // Every report is forwarded; LeftJoystickViewTest expects a report of all
                    // zeros before release, so a release also sends a move with power 0.
                    sendCommand("move", JSONObject().put("x", x).put("y", y).put("angle", angle).put("power", power))
                }

                override fun onJoystickReleased() = logMessage("摇杆已松开")
            },
            LeftJoystickView.DEFAULT_LOOP_INTERVAL
        )
    }

    override fun onResume() {
        super.onResume()
        carPoseView.onResume()
        // Posted with no delay, so the first pose request goes out as soon as the screen resumes.
        handler.post(pollTelemetry)
    }

    override fun onPause() {
        handler.removeCallbacks(pollTelemetry)
        carPoseView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webSocket?.close(1000, null)
        super.onDestroy()
    }

    fun logMessage(msg: String) {
        tvLog.append("$msg\n")
    }

    private fun connect() {
        // The armibot.mqtt system property, when set, replaces MQTT_URL, and the header asks for
        // the mqtt WebSocket subprotocol.
        val request = Request.Builder()
            .url(System.getProperty("armibot.mqtt") ?: MQTT_URL)
            .header("Sec-WebSocket-Protocol", "mqtt")
            .build()
        // OkHttp queues the CONNECT until the socket is open; the broker's CONNACK reaches
        // WsListener.onMessage.
        webSocket = client.newWebSocket(request, WsListener(this)).apply { send(connectPacket("armibot_$deviceId")) }
    }

    private fun setLights(front: Boolean, middle: Boolean, rear: Boolean) {
        // The view changes first and is not reverted when the command fails; the failure is only
        // logged.
        carPoseView.setLightState(front, middle, rear)
        sendCommand("light", JSONObject().put("front", front).put("middle", middle).put("rear", rear))
        logMessage("灯光：前 ${onOff(front)} 中 ${onOff(middle)} 后 ${onOff(rear)}")
    }

    private fun onOff(on: Boolean) = if (on) "开" else "关"

    private fun sendCommand(command: String, params: JSONObject) {
        api.sendCommand(deviceId, command, params, object : ApiClient.ResultCallback<JSONObject> {
            override fun onSuccess(data: JSONObject) {}

            override fun onFailure(e: ApiException) {
                runOnUiThread { logMessage("指令 $command 发送失败：${e.message}") }
            }
        })
    }

    companion object {
        const val MQTT_URL = "wss://cloud.service.example/mqtt"

        /** MQTT 3.1.1 CONNECT: clean session, keep-alive 0, the given client id. */
        private fun connectPacket(clientId: String): ByteString {
            val id = clientId.encodeUtf8()
            // Byte counts: 2 + 4 for the protocol name, 1 level, 1 flags, 2 keep-alive, 2 for the
            // id length, then the UTF-8 id, so armibot_CAR-1 (13 bytes) gives a 25-byte body.
            val body = Buffer().writeShort(4).writeUtf8("MQTT").writeByte(4).writeByte(0x02).writeShort(0)
                .writeShort(id.size).write(id)
            val packet = Buffer().writeByte(0x10)
            var length = body.size
            // Remaining length in MQTT's variable-length form, 7 bits per byte, low bits first,
            // with 0x80 set while more bytes follow: 25 is the single byte 0x19; 200 gives 200 %
            // 128 = 72, written as 72 | 0x80 = 0xC8, then 200 / 128 = 1, written as 0x01. The
            // do-while writes at least one byte.
            do {
                val digit = (length % 128).toInt()
                length /= 128
                packet.writeByte(if (length > 0) digit or 0x80 else digit)
            } while (length > 0)
            // writeAll drains the body into the packet after the length bytes, and readByteString
            // returns the whole packet as one value.
            return packet.apply { writeAll(body) }.readByteString()
        }
    }
}
