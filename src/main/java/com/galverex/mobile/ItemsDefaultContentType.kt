/*
 * Content-type function that ignores its item and always returns null.
 */
package com.galverex.mobile

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
