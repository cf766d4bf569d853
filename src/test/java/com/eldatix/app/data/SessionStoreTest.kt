/*
 * Checks that SessionStore saves a token and user into the app's preferences DataStore, rebuilds
 * them through current(), and is emptied by clear(). The second test writes raw keys directly to
 * show which ones current() requires.
 */
package com.eldatix.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SessionStore(context)

    @Test
    fun savesRestoresAndClearsTheSession() = runBlocking {
        // The DataStore outlives a single test in the same process, so each test clears it first.
        store.clear()
        store.save("tok", EldatixUser("u1", "ann", "agent", 4, display_name = "Ann"))
        // Only token, id, username and level are kept; the type comes back as "human".
        assertEquals("tok" to EldatixUser("u1", "ann", "human", 4), store.current())
        store.clear()
        assertNull(store.current())
    }

    @Test
    fun currentNeedsTokenIdAndUsernameButNotLevel() = runBlocking {
        store.clear()
        // Writes the keys SessionStore reads without going through save(), so that username can be
        // left out.
        context.dataStore.edit {
            it[stringPreferencesKey("token")] = "tok"
            it[stringPreferencesKey("user_id")] = "u1"
        }
        assertNull(store.current())
        context.dataStore.edit { it[stringPreferencesKey("username")] = "ann" }
        // With no level key stored, the level comes back as 0.
        assertEquals("tok" to EldatixUser("u1", "ann", "human", 0), store.current())
    }
}
