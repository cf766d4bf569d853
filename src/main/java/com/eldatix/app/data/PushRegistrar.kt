package com.eldatix.app.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Registers this device's Firebase Cloud Messaging token with the Eldatix backend.
 *
 * Self-guarding: if no `FirebaseApp` is initialized, or the device token can't be obtained,
 * every call quietly no-ops.
 */
object PushRegistrar {

    /**
     * Without an initialized FirebaseApp, FirebaseMessaging.getInstance() would throw, so this
     * check runs first.
     */
    private fun configured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    /** Fetch the current FCM device token, or null if it can't be obtained. */
    private suspend fun deviceToken(): String? = suspendCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resume(null) }
    }

    /** Send this device's FCM token to the server. */
    suspend fun register(context: Context, authToken: String) {
        if (!configured(context)) return
        // A failed token fetch resumes with null, so no request is sent.
        val token = deviceToken() ?: return
        NetworkModule.api.registerFcm("Bearer $authToken", FcmTokenRequest(token))
    }

    /** Tell the server to stop pushing this device's token. */
    suspend fun unregister(context: Context, authToken: String) {
        // Same guards as register; if no token is available, the server keeps whatever it had.
        if (!configured(context)) return
        val token = deviceToken() ?: return
        NetworkModule.api.unregisterFcm("Bearer $authToken", FcmTokenRequest(token))
    }
}
