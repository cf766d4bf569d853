/*
 * Wraps a non-null list of user search results.
 */
package com.eldatix.app.data

data class UserSearchResponse(
    val users: List<UserSearchResult>
)
