/*
 * Login reply: a token on success, or an error, plus account fields.
 */
package com.eldatix.app.data

data class LoginResponse(
    val token: String?,
    val error: String? = null,
    val id: String? = null,
    val username: String? = null,
    val type: String? = null,
    val level: Int? = null
)
