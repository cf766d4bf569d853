/*
 * Chat message record; only id, from_id and text are required, and every other field has a
 * default.
 */
package com.eldatix.app.data

/**
 * pending is the only var, so it can change after construction without copy().
 */
data class Message(
	val id: String,
	val from_id: String,
	val to_id: String? = null,
	val text: String,
	val tts: Boolean? = null,
	val created_at: String? = null,
	val read_at: String? = null,
	val delivered: Boolean? = null,
	val from_username: String? = null,
	var pending: Boolean = false,
	val reply_to_id: String? = null,
	val edited_at: String? = null,
	val deleted: Boolean = false,
	val attachment_url: String? = null,
	val attachment_type: String? = null,
	val attachment_name: String? = null
)
