/*
 * Request body carrying an optional `session_id` that defaults to null when not given.
 */
package com.eldatix.app.data

data class DeleteSessionRequest(val session_id: String? = null)
