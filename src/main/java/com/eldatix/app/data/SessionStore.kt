/*
 * Keeps the session token and user fields in a preferences DataStore so a login survives app
 * restarts. save writes all four keys together. current rebuilds the token and user from those
 * keys. tokenFlow streams just the token, and clear empties the whole store.
 */
package com.eldatix.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists session token + user info across app restarts.
 */
class SessionStore(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("user_id")
        val USERNAME = stringPreferencesKey("username")
        val LEVEL = intPreferencesKey("level")
    }

    /**
     * Emits the stored token, or null, each time the store changes.
     */
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }

    suspend fun save(token: String, user: EldatixUser) {
        // A single edit writes all keys atomically, so readers never see a token without its user
        // fields.
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USER_ID] = user.id
            it[Keys.USERNAME] = user.username
            it[Keys.LEVEL] = user.level
        }
    }

    /**
     * Returns null if the token, id or username is missing; a missing level becomes 0 and the type
     * is always human.
     */
    suspend fun current(): Pair<String, EldatixUser>? {
        val prefs = context.dataStore.data.first()
        val token = prefs[Keys.TOKEN] ?: return null
        val id = prefs[Keys.USER_ID] ?: return null
        val username = prefs[Keys.USERNAME] ?: return null
        val level = prefs[Keys.LEVEL] ?: 0
        return token to EldatixUser(id, username, type = "human", level = level)
    }

    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}
