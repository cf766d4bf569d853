/*
 * Request body carrying the current password and the new password.
 */
package com.eldatix.app.data

data class PasswordRequest(val current_password: String, val new_password: String)
