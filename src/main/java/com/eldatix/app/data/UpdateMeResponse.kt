/*
 * Carries the returned display name and bio or an error string, all null by default.
 */
package com.eldatix.app.data

data class UpdateMeResponse(
    val display_name: String? = null,
    val bio: String? = null,
    val error: String? = null
)
