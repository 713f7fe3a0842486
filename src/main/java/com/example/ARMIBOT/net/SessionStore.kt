/*
 * Persists login tokens and user identity in a private SharedPreferences file. Each property reads
 * straight from prefs and writes with apply, so values survive restarts and are visible to later
 * reads at once. saveLogin writes all five keys in one edit and clear removes them together.
 * isLoggedIn needs both a token and a positive user id.
 */
package com.example.ARMIBOT.net

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录会话存储（access / refresh token + 用户信息），基于 SharedPreferences。
 */
class SessionStore(context: Context) {

    private val sp: SharedPreferences = context.getSharedPreferences("armibot_session", Context.MODE_PRIVATE)

    /**
     * Empty when unset, which addAuth treats as sending no header.
     */
    var accessToken: String
        get() = sp.getString(KEY_ACCESS, "") ?: ""
        set(value) {
            sp.edit().putString(KEY_ACCESS, value).apply()
        }

    var refreshToken: String
        get() = sp.getString(KEY_REFRESH, "") ?: ""
        set(value) {
            sp.edit().putString(KEY_REFRESH, value).apply()
        }

    /**
     * -1 when unset, which keeps isLoggedIn false.
     */
    var userId: Long
        get() = sp.getLong(KEY_USER_ID, -1)
        set(value) {
            sp.edit().putLong(KEY_USER_ID, value).apply()
        }

    var username: String
        get() = sp.getString(KEY_USERNAME, "") ?: ""
        set(value) {
            sp.edit().putString(KEY_USERNAME, value).apply()
        }

    /**
     * Defaults to "user" when no role was saved.
     */
    var role: String
        get() = sp.getString(KEY_ROLE, "user") ?: "user"
        set(value) {
            sp.edit().putString(KEY_ROLE, value).apply()
        }

    /**
     * E.g. token "abc" with userId -1 gives false; both parts must be present.
     */
    fun isLoggedIn(): Boolean = accessToken.isNotEmpty() && userId > 0

    /**
     * One editor for all five keys, so they are applied together rather than in five separate
     * writes.
     */
    fun saveLogin(access: String, refresh: String, userId: Long, username: String, role: String) {
        sp.edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_ROLE, role)
            .apply()
    }

    fun clear() {
        // Removes every key in the file, so all getters fall back to their defaults.
        sp.edit().clear().apply()
    }

    companion object {
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_ROLE = "role"
    }
}
