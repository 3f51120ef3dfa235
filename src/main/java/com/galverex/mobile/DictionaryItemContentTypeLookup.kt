package com.galverex.mobile

class DictionaryItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
