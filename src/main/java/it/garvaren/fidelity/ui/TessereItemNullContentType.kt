/*
 * Content-type function that maps every item to null.
 */
package it.garvaren.fidelity.ui

object TessereItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
