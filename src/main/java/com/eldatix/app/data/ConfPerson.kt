/*
 * Pairs a person's id with their username as an immutable value.
 */
package com.eldatix.app.data

data class ConfPerson(val id: String, val username: String)
