/*
 * Adapts a per-item key function to lookup by index, and an index outside items throws.
 */
package app.minenex

// Maps an item index to the key of the item at that position.
private class ItemsIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
