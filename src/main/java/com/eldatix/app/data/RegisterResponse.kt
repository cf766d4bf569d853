/*
 * Holds a registration reply; every field is nullable and defaults to null.
 */
package com.eldatix.app.data

data class RegisterResponse(
    val token: String? = null,
    val error: String? = null,
    val id: String? = null,
    val username: String? = null,
    val level: Int? = null
)
