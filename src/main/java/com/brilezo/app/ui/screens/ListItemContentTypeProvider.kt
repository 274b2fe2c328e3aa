/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.brilezo.app.ui.screens

class ListItemContentTypeProvider<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
