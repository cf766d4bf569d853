package com.eldatix.app.data

/** Body for registering an FCM token. `rich` defaults to true. */
data class FcmTokenRequest(
    val token: String,
    val rich: Boolean = true,
)
