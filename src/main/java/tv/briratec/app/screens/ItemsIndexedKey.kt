/*
 * Derives each key by passing the index and its list element to the supplied function.
 */
package tv.briratec.app.screens

private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
