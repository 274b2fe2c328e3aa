package com.brilezo.app.ui.screens

class ProjectFormItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * p1 outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
