/*
 * Wraps the backend REST API for accounts and devices. Each public method builds a JSON body or
 * query path and hands it to post or getJson. Those run the request on a cached thread pool,
 * adding a bearer token from SessionStore when required. They then call execute synchronously,
 * which unwraps the {code, message, data} envelope. HTTP 401, unparsable bodies and nonzero codes
 * become ApiException; otherwise the callback gets the "data" object. Tokens are read from the
 * session at send time, so a login saved earlier applies to later calls.
 */
package com.example.ARMIBOT.net

import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 后端 HTTP 客户端 —— 包装普通 REST API（登录 / 设备列表 / 绑定 / 发令），
 * 回调线程为后台 IO 线程。
 */
class ApiClient(private val session: SessionStore, baseUrl: String = System.getProperty("armibot.api") ?: DEFAULT_BASE_URL) {

    /**
     * Trailing slashes are trimmed so "$baseUrl/$path" has one separator, e.g. ".../api/" plus
     * "device/list" gives ".../api/device/list".
     */
    private val baseUrl: String = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder().build()
    /**
     * Every request becomes one task here, so all callbacks arrive on a pool thread rather than
     * the caller's thread.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()

    interface ResultCallback<T> {
        fun onFailure(e: ApiException)
        fun onSuccess(data: T)
    }

    // ---- 认证 ----
    fun register(username: String, email: String?, phone: String?, password: String, cb: ResultCallback<JSONObject>) {
        val body = JSONObject()
        body.put("username", username)
        if (!email.isNullOrEmpty()) body.put("email", email)
        if (!phone.isNullOrEmpty()) body.put("phone", phone)
        body.put("password", password)
        body.put("language", "zh")
        post("auth/register", body, false, cb)
    }

    /**
     * Sent with auth=false, so no Authorization header is added even if a token is already stored.
     */
    fun login(account: String, password: String, cb: ResultCallback<JSONObject>) {
        val body = JSONObject()
        body.put("account", account)
        body.put("password", password)
        body.put("device", "android-app")
        post("auth/login", body, false, cb)
    }

    /**
     * getJson always calls addAuth, so this uses whatever access token the session currently
     * holds.
     */
    fun me(cb: ResultCallback<JSONObject>) {
        getJson("auth/me", cb)
    }

    // ---- 设备 ----
    fun deviceList(cb: ResultCallback<List<DeviceInfo>>) {
        // Unwraps data.list into DeviceInfo objects; a missing "list" yields an empty list rather
        // than a failure.
        getJson("device/list", object : ResultCallback<JSONObject> {
            override fun onSuccess(data: JSONObject) {
                val arr = data.optJSONArray("list")
                val out = mutableListOf<DeviceInfo>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws if an element is not an object; that propagates out
                        // of execute into getJson's generic catch and reaches cb as code -1.
                        out.add(DeviceInfo.fromJson(arr.getJSONObject(i)))
                    }
                }
                cb.onSuccess(out)
            }

            override fun onFailure(e: ApiException) {
                cb.onFailure(e)
            }
        })
    }

    fun bindDevice(deviceId: String, pairCode: String, name: String?, cb: ResultCallback<JSONObject>) {
        val body = JSONObject()
        body.put("device_id", deviceId)
        body.put("pair_code", pairCode)
        if (!name.isNullOrEmpty()) body.put("name", name)
        post("device/bind", body, true, cb)
    }

    /**
     * params is nested under "params" only when non-null.
     */
    fun sendCommand(deviceId: String, command: String, params: JSONObject? = null, cb: ResultCallback<JSONObject>) {
        val body = JSONObject()
        body.put("device_id", deviceId)
        body.put("command", command)
        if (params != null) body.put("params", params)
        post("device/command", body, true, cb)
    }

    fun telemetry(deviceId: String, cb: ResultCallback<JSONObject>) {
        // The device id is URL-encoded so characters like spaces or '&' cannot break the query,
        // e.g. "a b" becomes "a+b".
        getJson("device/telemetry?device_id=${URLEncoder.encode(deviceId, "UTF-8")}", cb)
    }

    // ---- 内部 ----
    private fun getJson(path: String, cb: ResultCallback<JSONObject>) {
        io.execute {
            try {
                val req = Request.Builder().url("$baseUrl/$path").get()
                addAuth(req)
                execute(req.build(), cb)
            } catch (e: ApiException) {
                cb.onFailure(e)
            } catch (e: Exception) {
                // IO failures and other non-API exceptions are reported as code -1 with the
                // exception message, or "未知" when it has none.
                cb.onFailure(ApiException(-1, "网络错误：${e.message ?: "未知"}"))
            }
        }
    }

    private fun post(path: String, body: JSONObject, auth: Boolean, cb: ResultCallback<JSONObject>) {
        io.execute {
            try {
                // Serialized with the JSON media type so the body is sent as application/json in
                // UTF-8.
                val rb = body.toString().toRequestBody(JSON_MEDIA)
                val req = Request.Builder().url("$baseUrl/$path").post(rb)
                if (auth) addAuth(req)
                execute(req.build(), cb)
            } catch (e: ApiException) {
                cb.onFailure(e)
            } catch (e: Exception) {
                cb.onFailure(ApiException(-1, "网络错误：${e.message ?: "未知"}"))
            }
        }
    }

    private fun addAuth(builder: Request.Builder) {
        // An empty token means no header at all, leaving the server to reject the call if it needs
        // auth.
        if (session.accessToken.isNotEmpty()) {
            builder.header("Authorization", "Bearer ${session.accessToken}")
        }
    }

    /** 同步执行 + 回调。 */
    private fun execute(req: Request, cb: ResultCallback<JSONObject>) {
        // Blocking call, allowed because it only runs on an io thread; use closes the response
        // after the body is read.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // An empty or non-JSON body fails here with the HTTP status as both code and http.
            val json: JSONObject = try {
                JSONObject(text ?: "")
            } catch (e: Exception) {
                throw ApiException(resp.code, "响应解析失败", resp.code)
            }
            // A body without "code" is treated as -1 and therefore as a failure.
            val errCode = json.optInt("code", -1)
            // Checked before the envelope code, so a 401 fails even if the body says code 0.
            if (resp.code == 401) {
                throw ApiException(401, json.optString("message", "登录已过期，请重新登录"), 401)
            }
            if (errCode != 0) {
                throw ApiException(errCode, json.optString("message", "请求失败"), resp.code)
            }
            // Non-object data, such as null or an array, becomes an empty object; e.g.
            // {"code":0,"data":null} delivers {}.
            val data = json.opt("data")
            cb.onSuccess(if (data is JSONObject) data else JSONObject())
        }
    }

    companion object {
        /**
         * Used when the armibot.api system property is not set.
         */
        const val DEFAULT_BASE_URL = "https://cloud.service.example/api"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
