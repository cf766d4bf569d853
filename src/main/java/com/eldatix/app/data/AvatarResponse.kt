/*
 * Holds an avatar URL and error text, both null by default.
 */
package com.eldatix.app.data

data class AvatarResponse(val avatar_url: String? = null, val error: String? = null)
