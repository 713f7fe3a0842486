/*
 * Stand-ins for what the app talks to and this machine cannot have: its REST backend (ApiClient's
 * DEFAULT_BASE_URL), done for real in memory, and its MQTT broker (EMQX in production), handed on to
 * the Moquette broker with a WebSocket listener at /mqtt. Not part of the app.
 *
 * Start: mvn -B -q test-compile exec:java@stubs   (settings: -Dstubs.api=8080 -Dstubs.ws=8083
 * -Dstubs.mqtt=1883 -Dstubs.devices=stubs/devices.json)
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Refused(val code: Int, message: String) : Exception(message)

class User(val id: Long, val username: String, val email: String?, val phone: String?, val password: String)

/** A device from the data file; [owner] and [name] change when a user binds it. */
class Device(val data: JSONObject) {
    val deviceId: String = data.getString("device_id")
    var owner: Long? = null
    var name: String = data.optString("name", deviceId)
    val commands = mutableListOf<JSONObject>()
}

/** The REST backend, in memory: users, tokens, devices, binding by pair code, commands, telemetry. */
class Backend(devicesFile: File) {
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val devices = JSONArray(devicesFile.readText()).let { arr ->
        (0 until arr.length()).map { Device(arr.getJSONObject(it)) }.associateBy { it.deviceId }
    }

    fun start(port: Int) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { ex -> synchronized(this) { answer(ex) } }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path.removePrefix("/api/")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = if (ex.requestMethod == "POST") JSONObject(text.ifEmpty { "{}" }) else JSONObject()
            200 to JSONObject().put("code", 0).put("message", "ok").put("data", route(ex, path, query, req))
        } catch (e: Refused) {
            e.code to JSONObject().put("code", e.code).put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("code", 400).put("message", "请求无效：${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, path: String, query: Map<String, String>, req: JSONObject): JSONObject =
        when ("${ex.requestMethod} $path") {
            "POST auth/register" -> register(req)
            "POST auth/login" -> login(req)
            "GET auth/me" -> userJson(caller(ex))
            "GET device/list" -> caller(ex).let { user ->
                JSONObject().put("list", JSONArray(devices.values.filter { it.owner == user.id }.map(::deviceJson)))
            }
            "POST device/bind" -> bind(caller(ex), req)
            "POST device/command" -> ownDevice(caller(ex), req.getString("device_id")).let { device ->
                val command = JSONObject().put("command", req.getString("command")).put("params", req.optJSONObject("params"))
                device.commands.add(command)
                println("command for ${device.deviceId}: $command")
                JSONObject().put("accepted", device.commands.size)
            }
            "GET device/telemetry" -> ownDevice(caller(ex), query["device_id"].orEmpty()).data.let { d ->
                JSONObject().put("roll", d.optDouble("roll", 0.0)).put("pitch", d.optDouble("pitch", 0.0))
                    .put("yaw", d.optDouble("yaw", 0.0))
            }
            else -> throw Refused(404, "没有这个接口：${ex.requestMethod} $path")
        }

    private fun register(req: JSONObject): JSONObject {
        val username = req.getString("username")
        val email = req.optString("email").ifEmpty { null }
        val phone = req.optString("phone").ifEmpty { null }
        val password = req.getString("password")
        if (username.isEmpty() || password.isEmpty()) throw Refused(400, "用户名和密码不能为空")
        if (users.any { it.username == username }) throw Refused(409, "用户名已被占用")
        if (email != null && users.any { it.email == email }) throw Refused(409, "邮箱已被注册")
        if (phone != null && users.any { it.phone == phone }) throw Refused(409, "手机号已被注册")
        val user = User(users.size + 1L, username, email, phone, password)
        users.add(user)
        return userJson(user)
    }

    private fun login(req: JSONObject): JSONObject {
        val account = req.getString("account")
        val user = users.firstOrNull { account in listOf(it.username, it.email, it.phone) }
        if (user == null || user.password != req.getString("password")) throw Refused(400, "账号或密码错误")
        val access = UUID.randomUUID().toString()
        tokens[access] = user
        return JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString())
            .put("user", userJson(user))
    }

    private fun bind(user: User, req: JSONObject): JSONObject {
        val device = devices[req.getString("device_id")] ?: throw Refused(404, "设备不存在")
        if (device.data.getString("pair_code") != req.getString("pair_code")) throw Refused(403, "配对码错误")
        if (device.owner != null && device.owner != user.id) throw Refused(409, "设备已被其他账号绑定")
        device.owner = user.id
        device.name = req.optString("name").ifEmpty { device.name }
        return deviceJson(device)
    }

    private fun caller(ex: HttpExchange): User {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        return tokens[token] ?: throw Refused(401, "登录已过期，请重新登录")
    }

    private fun ownDevice(user: User, deviceId: String): Device =
        devices[deviceId]?.takeIf { it.owner == user.id } ?: throw Refused(403, "不是你的设备")

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("username", user.username).put("role", "user")

    private fun deviceJson(d: Device) = JSONObject().put("id", d.data.getLong("id")).put("device_id", d.deviceId)
        .put("name", d.name).put("status", d.data.optString("status", "offline"))
        .put("product_name", d.data.optString("product_name")).put("product_key", d.data.optString("product_key"))
        .put("chip", d.data.optString("chip")).put("has_camera", d.data.optInt("has_camera"))
        .put("video_mode", d.data.optString("video_mode", "none"))
}

fun main() {
    val apiPort = Integer.getInteger("stubs.api", 8080)
    val wsPort = Integer.getInteger("stubs.ws", 8083)
    Backend(File(System.getProperty("stubs.devices", "stubs/devices.json"))).start(apiPort)
    Server().startServer(MemoryConfig(Properties().apply {
        setProperty("host", "127.0.0.1")
        setProperty("port", Integer.getInteger("stubs.mqtt", 1883).toString())
        setProperty("websocket_port", wsPort.toString())
        setProperty("websocket_path", "/mqtt")
        setProperty("allow_anonymous", "true")
        setProperty("persistence_enabled", "false")
        setProperty("telemetry_enabled", "false")
    }))
    println("Stand-ins running. Point the app at them with:")
    println("  -Darmibot.api=http://127.0.0.1:$apiPort/api -Darmibot.mqtt=ws://127.0.0.1:$wsPort/mqtt")
    Thread.currentThread().join()
}
