package com.eldatix.app.data

/**
 * Property names are used as-is for the request fields.
 */
data class LoginRequest(val username: String, val password: String)
