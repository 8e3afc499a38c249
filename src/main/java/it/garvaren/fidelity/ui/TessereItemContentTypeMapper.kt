/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package it.garvaren.fidelity.ui

class TessereItemContentTypeMapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
