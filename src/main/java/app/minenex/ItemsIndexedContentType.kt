/*
 * Adapts a per-item contentType function to lookup by index, and an index outside items throws
 * IndexOutOfBoundsException.
 */
package app.minenex

// Maps an item index to the content type of the item at that position.
private class ItemsIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
