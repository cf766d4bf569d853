/*
 * Turns a per-item content-type function into an index lookup: invoke(i) returns
 * contentType(items[i]).
 */
package com.eldatix.app.ui

class ChatScreenContentTypeAt(private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
