/*
 * Carries a backend or client error code, message and HTTP status.
 */
package com.example.ARMIBOT.net

class ApiException(val code: Int, message: String, val http: Int = 200) : Exception(message)
