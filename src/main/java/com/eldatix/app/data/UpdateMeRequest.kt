/*
 * Holds an optional display name and bio, both defaulting to null.
 */
package com.eldatix.app.data

data class UpdateMeRequest(
    val display_name: String? = null,
    val bio: String? = null
)
