/*
 * Turns a per-item key function into a key lookup by index.
 */
package it.garvaren.fidelity.ui

class TessereItemKeyMapper<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
