package com.eldatix.app.ui

// Default content type for list items: every item maps to null.
object ChatScreenNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
         return null
    }
}
