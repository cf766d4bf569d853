/*
 * Immutable user record; display name, phone, bio and avatar URL default to null.
 */
package com.eldatix.app.data

data class EldatixUser(
	val id: String,
	val username: String,
	val type: String,
	val level: Int,
	val display_name: String? = null,
	val phone: String? = null,
	val bio: String? = null,
	val avatar_url: String? = null
)
