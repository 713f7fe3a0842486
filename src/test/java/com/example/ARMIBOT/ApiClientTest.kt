/*
 * Checks how ApiClient turns server replies into data or an ApiException, and what requests it
 * sends. Replies are queued before each call; call then blocks until the callback delivers, so
 * asynchronous calls read like synchronous ones, and request() reads back what was sent, in order.
 */
package com.example.ARMIBOT

import com.example.ARMIBOT.net.ApiClient
import com.example.ARMIBOT.net.ApiException
import com.example.ARMIBOT.net.DeviceInfo
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : AppTest() {
    /**
     * Returns the data or the ApiException, whichever arrives; with nothing after five seconds the
     * !! throws.
     */
    private fun <T> call(send: (ApiClient, ApiClient.ResultCallback<T>) -> Unit): Any {
        val result = LinkedBlockingQueue<Any>()
        send(ApiClient(session), object : ApiClient.ResultCallback<T> {
            override fun onSuccess(data: T) { result.add(data as Any) }
            override fun onFailure(e: ApiException) { result.add(e) }
        })
        return result.poll(5, TimeUnit.SECONDS)!!
    }

    private fun me() = call<JSONObject> { api, cb -> api.me(cb) }

    private fun failure(body: String, status: Int = 200): ApiException {
        reply(body, status)
        return me() as ApiException
    }

    private fun ApiException.parts() = listOf(code, message, http)

    @Test fun refusalsCarryCodeMessageAndStatus() {
        // A non-JSON body gives the HTTP status as code with a parse-failure message; HTTP 401
        // overrides a body code of 0; a 200 keeps a nonzero body code; a body with neither code
        // nor message gives -1 and a default message.
        assertEquals(listOf(502, "响应解析失败", 502), failure("<html>", 502).parts())
        assertEquals(listOf(401, "stale", 401), failure("""{"code":0,"message":"stale"}""", 401).parts())
        assertEquals(listOf(1001, "设备离线", 200), failure("""{"code":1001,"message":"设备离线"}""").parts())
        assertEquals(listOf(-1, "请求失败", 200), failure("""{"data":{}}""").parts())
    }

    @Test fun dataIsAlwaysAnObject() {
        // Data that is not an object is replaced by an empty object.
        reply("""{"code":0,"data":[1]}""")
        assertEquals("{}", me().toString())
        ok("""{"id":7}""")
        assertEquals(7, (me() as JSONObject).getInt("id"))
    }

    @Test fun unreachableServerAndBadListEntryFailWithMinusOne() {
        // One list entry that is not an object fails the whole deviceList call with -1.
        ok("""{"list":[1]}""")
        assertEquals(-1, (call<List<DeviceInfo>> { api, cb -> api.deviceList(cb) } as ApiException).code)
        server.shutdown()
        val e = me() as ApiException
        assertEquals(-1, e.code)
        assertTrue(e.message!!.startsWith("网络错误："))
    }

    @Test fun bearerHeaderOnlyWithAStoredToken() {
        ok()
        me()
        assertNull(request().getHeader("Authorization"))
        logIn()
        ok()
        me()
        assertEquals("Bearer tok", request().getHeader("Authorization"))
    }

    @Test fun deviceCallsUseTheirPathsAndBodies() {
        ok()
        call<JSONObject> { api, cb -> api.telemetry("car 1/&x", cb) }
        // The query is form-encoded: a space becomes +, while / and & become %2F and %26.
        assertEquals("/api/device/telemetry?device_id=car+1%2F%26x", request().path)
        ok()
        me()
        assertEquals("GET /api/auth/me", request().let { "${it.method} ${it.path}" })
        ok()
        // With params left at its default, the body carries no params key at all.
        call<JSONObject> { api, cb -> api.sendCommand("CAR-1", "stop", cb = cb) }
        val req = request()
        assertEquals("/api/device/command", req.path)
        val body = req.json()
        assertEquals("CAR-1 stop", "${body["device_id"]} ${body["command"]}")
        assertFalse(body.has("params"))
    }
}
