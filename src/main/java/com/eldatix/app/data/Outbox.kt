/*
 * Persists a queue of OutItems as one JSON list in SharedPreferences, with a separate store per
 * token hash. add replaces any entry with the same clientId and appends the new one, remove drops
 * it, and all reads the list back; the synchronized methods keep each read-modify-write whole.
 */
package com.eldatix.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Outbox(context: Context, token: String) {

    private val prefs = context.applicationContext
        .getSharedPreferences("eldatix_outbox_${token.hashCode()}", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val type = object : TypeToken<List<OutItem>>() {}.type

    /**
     * Missing or unparsable JSON yields an empty list rather than an exception.
     */
    @Synchronized
    fun all(): List<OutItem> =
        runCatching { gson.fromJson<List<OutItem>>(prefs.getString(KEY, null), type) }
            .getOrNull() ?: emptyList()

    @Synchronized
    fun add(item: OutItem) {
        val list = all().filterNot { it.clientId == item.clientId } + item
        save(list)
    }

    @Synchronized
    fun remove(clientId: String) {
        save(all().filterNot { it.clientId == clientId })
    }

    private fun save(list: List<OutItem>) {
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    private companion object { const val KEY = "items" }
}
