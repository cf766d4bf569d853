/*
 * Request body carrying the phone_visible and can_message privacy settings as strings.
 */
package com.eldatix.app.data

data class PrivacyRequest(val phone_visible: String, val can_message: String)
