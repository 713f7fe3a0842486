/*
 * Runs MainActivity with a stored login against one MockWebServer whose dispatcher plays both
 * backend and MQTT broker. /mqtt upgrades to a WebSocket that records every binary frame and
 * answers each with a fixed reply; telemetry paths get the current telemetry body; everything else
 * gets an empty success. The activity polls telemetry every second while resumed, so command()
 * skips requests until it finds a device command.
 */
package com.example.ARMIBOT

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * Read by the dispatcher at each request, so changing it affects only later polls.
     */
    private var telemetry = """{"code":0,"data":{"roll":12.5,"pitch":-3,"yaw":90}}"""
    private val broker = LinkedBlockingQueue<ByteString>()

    @Before fun serve() {
        logIn()
        System.setProperty("armibot.mqtt", "ws://${server.hostName}:${server.port}/mqtt")
        // A custom dispatcher replaces the reply queue, so reply() and ok() have no effect in
        // these tests.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/mqtt" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        broker.add(bytes)
                        webSocket.send("20020000".decodeHex())
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                })
                request.path!!.startsWith("/api/device/telemetry") -> MockResponse().setBody(telemetry)
                else -> MockResponse().setBody("""{"code":0,"data":{}}""")
            }
        }
    }

    private fun open() = start<MainActivity>(
        Intent().putExtra("device_id", "CAR-1").putExtra("device_name", "小车")
    )

    private fun MainActivity.log() = findViewById<TextView>(R.id.tv_log).text.toString()

    /** The params of the next device command sent, skipping telemetry polls. */
    private fun command(name: String): JSONObject {
        while (true) {
            val req = request()
            // Skipped requests are consumed; if no command comes, request() fails after five
            // seconds instead of looping forever.
            if (req.path != "/api/device/command") continue
            val body = req.json()
            assertEquals("CAR-1", body.getString("device_id"))
            assertEquals(name, body.getString("command"))
            // Throws when params is missing, which fails the test.
            return body.getJSONObject("params")
        }
    }

    @Test fun connectSendsMqttConnectShowsConnackAndClosesOrDrops() {
        val screen = open()
        assertEquals("小车", screen.title)
        screen.btnMQTTConnect.performClick()
        val clientId = "armibot_CAR-1".toByteArray().joinToString("") { "%02x".format(it) }
        // Must match connectPacket's layout byte for byte: remaining length 0x19 is 12 header
        // bytes plus the 13-byte client id, and 0d is that id's length.
        assertEquals("101900044d5154540402000000" + "0d" + clientId, broker.poll(5, TimeUnit.SECONDS)?.hex())
        until { "✅ EMQX 连接成功" in screen.log() }
        assertTrue(screen.isMqttConnected)
        assertEquals("已联网", screen.btnMQTTConnect.text)
        // The second tap closes the socket from the client side.
        screen.btnMQTTConnect.performClick()
        until { "🔌 连接已断开" in screen.log() }
        assertFalse(screen.isMqttConnected)
        assertEquals("联网", screen.btnMQTTConnect.text)
        // The third tap reconnects; shutting the server down under the open socket drives the
        // failure path instead of a clean close.
        screen.btnMQTTConnect.performClick()
        until { screen.isMqttConnected }
        server.shutdown()
        until { "❌ 连接失败" in screen.log() }
        assertFalse(screen.isMqttConnected)
        assertEquals("联网", screen.btnMQTTConnect.text)
    }

    @Test fun joystickTouchSendsMove() {
        val screen = open()
        val stick = screen.findViewById<LeftJoystickView>(R.id.left_joystick_view)
        // Assumes the base radius is 0.4 of the smaller side, as in LeftJoystickViewTest.
        val radius = minOf(stick.width, stick.height) * 0.4f
        // A touch two radii below centre clamps to full power straight down; ACTION_DOWN alone
        // already sends a move.
        stick.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.width / 2f, stick.height / 2f + 2 * radius, 0)
        )
        val params = command("move")
        assertEquals(0.0, params.getDouble("x"), 0.01)
        assertEquals(-100.0, params.getDouble("y"), 0.01)
        assertEquals(90, params.getInt("angle"))
        assertEquals(100, params.getInt("power"))
    }

    @Test fun lightButtonsToggleTheirLightAndSendAllThree() {
        val screen = open()
        // One tap at a time: commands go out on OkHttp's threads and may reach the server out of order.
        val states = listOf(R.id.btn_front_light, R.id.btn_rear_light, R.id.btn_front_light).map { id ->
            screen.click(id)
            // Each tap flips one flag in CarPoseView and sends all three: front on, then rear on,
            // then front off.
            command("light").let { "${it["front"]} ${it["middle"]} ${it["rear"]}" }
        }
        assertEquals(listOf("true false false", "true false true", "false false true"), states)
        val pose = screen.findViewById<CarPoseView>(R.id.carPoseView)
        assertEquals(listOf(false, false, true), listOf(pose.isFrontLightOn, pose.isMiddleLightOn, pose.isRearLightOn))
    }

    @Test fun telemetryShowsAnglesAndFailureIsLogged() {
        val screen = open()
        val angles = screen.findViewById<TextView>(R.id.tv_angles)
        // The first poll runs on resume; the one-decimal format shows pitch -3 as -3.0.
        until { angles.text.toString() == "Roll 12.5°  Pitch -3.0°  Yaw 90.0°" }
        telemetry = """{"code":403,"message":"不是你的设备"}"""
        // Moves the main looper's clock a second on, so the next queued poll runs against the
        // changed body.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { "姿态获取失败：不是你的设备" in screen.log() }
    }
}
