/*
 * Privacy settings reply; each field is nullable and defaults to null.
 */
package com.eldatix.app.data

data class PrivacyResponse(val phone_visible: String? = null, val can_message: String? = null, val error: String? = null)
