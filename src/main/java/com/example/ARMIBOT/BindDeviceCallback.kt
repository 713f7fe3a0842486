/*
 * Turns an OkHttp call outcome into one (success, message) lambda call, covering network errors,
 * unreadable bodies and server replies alike.
 */
package com.example.ARMIBOT

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

// 绑定设备请求的回调：code == 200 视为成功，并带回服务端 msg
class BindDeviceCallback(
    private val callback: (Boolean, String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(false, "网络错误")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A null body or a missing code throws here and lands in the catch.
            val json = JSONObject(response.body!!.string())
            callback(json.getInt("code") == 200, json.optString("msg"))
        } catch (e: Exception) {
            callback(false, "解析失败")
        }
    }
}
