/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.eldatix.app.ui

class ChatScreenKeyAt(private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
