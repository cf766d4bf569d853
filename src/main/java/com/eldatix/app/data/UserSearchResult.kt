/*
 * Describes one search hit: id, username and type are required, while display name and avatar may
 * be null.
 */
package com.eldatix.app.data

data class UserSearchResult(
    val id: String,
    val username: String,
    val display_name: String?,
    val avatar_url: String?,
    val type: String
)
