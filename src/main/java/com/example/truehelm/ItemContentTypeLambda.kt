/*
 * Adapts an item-to-content-type function into an index-based one via items[index].
 */
package com.example.truehelm

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
