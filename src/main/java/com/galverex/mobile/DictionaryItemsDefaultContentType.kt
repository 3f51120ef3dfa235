package com.galverex.mobile

// Default content type for list items: none
object DictionaryItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to one null type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
