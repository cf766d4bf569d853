/*
 * Describes one session by id, with nullable device, IP, last-seen and creation strings.
 */
package com.eldatix.app.data

data class UserSession(
    val id: String,
    val device: String?,
    val ip: String?,
    val last_seen: String?,
    val created_at: String?
)
