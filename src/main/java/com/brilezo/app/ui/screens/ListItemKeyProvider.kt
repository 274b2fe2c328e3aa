/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.brilezo.app.ui.screens

class ListItemKeyProvider<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
