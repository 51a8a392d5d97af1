/*
 * Returns null for every index, but an out-of-range index throws first.
 */
package tv.briratec.app.screens

private class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
