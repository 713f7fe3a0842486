/*
 * Converts one device entry from the list response into typed fields, substituting defaults for
 * missing keys. The source object is kept in raw so fields not modeled here stay reachable.
 */
package com.example.ARMIBOT.net

import org.json.JSONObject

/** 设备元素。 */
data class DeviceInfo(
    val id: Long,
    val deviceId: String,
    val name: String,
    val online: Boolean,
    val productName: String,
    val productKey: String,
    val chip: String,
    val hasCamera: Boolean,
    val videoMode: String,
    val raw: JSONObject
) {
    companion object {
        fun fromJson(o: JSONObject): DeviceInfo {
            // A missing id becomes 0.
            val id = o.optLong("id", 0)
            val deviceId = o.optString("device_id", "")
            // Falls back to deviceId when "name" is absent or empty.
            val name = o.optString("name").ifEmpty { deviceId }
            // Only the exact string "online" counts; any other or missing status means offline.
            val online = o.optString("status", "offline") == "online"
            return DeviceInfo(
                id = id,
                deviceId = deviceId,
                name = name,
                online = online,
                productName = o.optString("product_name", ""),
                productKey = o.optString("product_key", ""),
                chip = o.optString("chip", ""),
                hasCamera = o.optInt("has_camera", 0) == 1,
                videoMode = o.optString("video_mode", "none"),
                raw = o
            )
        }
    }
}
