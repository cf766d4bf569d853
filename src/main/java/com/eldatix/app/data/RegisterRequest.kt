/*
 * Holds the username, phone, password and referral code for registration, all non-null.
 */
package com.eldatix.app.data

data class RegisterRequest(
    val username: String,
    val phone: String,
    val password: String,
    val referral_code: String
)
