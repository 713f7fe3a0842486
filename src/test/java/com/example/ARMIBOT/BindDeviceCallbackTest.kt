/*
 * Runs BindDeviceCallback as a plain OkHttp callback, with no activity, and collects the (ok,
 * message) pair it reports: success only for body code 200, the body's msg as the message, and
 * separate messages for an unreadable body and for no response.
 */
package com.example.ARMIBOT

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class BindDeviceCallbackTest : AppTest() {
    private fun bind(): Pair<Boolean, String>? {
        val result = LinkedBlockingQueue<Pair<Boolean, String>>()
        val request = Request.Builder().url(server.url("/api/device/bind")).build()
        OkHttpClient().newCall(request).enqueue(BindDeviceCallback { ok, msg -> result.add(ok to msg) })
        // Null after five seconds without a report, so the assertion fails instead of hanging.
        return result.poll(5, TimeUnit.SECONDS)
    }

    @Test fun onlyCode200Succeeds() {
        reply("""{"code":200,"msg":"绑定成功"}""")
        assertEquals(true to "绑定成功", bind())
        reply("""{"code":0,"msg":"配对码错误"}""")
        assertEquals(false to "配对码错误", bind())
    }

    @Test fun badBodyAndNoResponseAreReportedApart() {
        reply("""{"msg":"no code"}""")
        assertEquals(false to "解析失败", bind())
        server.shutdown()
        assertEquals(false to "网络错误", bind())
    }
}
