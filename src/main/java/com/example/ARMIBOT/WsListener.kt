/*
 * Mirrors a WebSocket's lifecycle onto MainActivity. Each OkHttp callback hops to the UI thread,
 * then updates isMqttConnected, the connect button and the log.
 */
package com.example.ARMIBOT

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class WsListener(private val activity: MainActivity) : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
        activity.runOnUiThread {
            activity.isMqttConnected = true
            // Only onOpen sets phoneConnectMode; the close and failure paths leave it unchanged.
            activity.phoneConnectMode = "MQTT"
            activity.btnMQTTConnect.text = "已联网"
            activity.btnMQTTConnect.setBackgroundColor(activity.resources.getColor(R.color.green_text))
            activity.logMessage("WebSocket 已连接")
        }
    }

    /**
     * Only binary frames land here, and their content is not read; text frames go to the
     * unoverridden onMessage(String), which does nothing.
     */
    override fun onMessage(ws: WebSocket, bytes: ByteString) {
        activity.runOnUiThread { activity.logMessage("✅ EMQX 连接成功") }
    }

    /**
     * A dropped link ends here, not in onClosed, so this too clears isMqttConnected and the button.
     */
    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        activity.runOnUiThread {
            activity.isMqttConnected = false
            activity.btnMQTTConnect.text = "联网"
            activity.btnMQTTConnect.setBackgroundColor(activity.resources.getColor(R.color.gray_button))
            activity.logMessage("❌ 连接失败：${t.message}")
        }
    }

    /**
     * Reached after a normal close handshake; resets the same state as onFailure.
     */
    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        activity.runOnUiThread {
            activity.isMqttConnected = false
            activity.btnMQTTConnect.text = "联网"
            activity.btnMQTTConnect.setBackgroundColor(activity.resources.getColor(R.color.gray_button))
            activity.logMessage("🔌 连接已断开")
        }
    }
}
