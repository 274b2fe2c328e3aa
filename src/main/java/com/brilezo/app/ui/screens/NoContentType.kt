/*
 * Content-type function that returns null for every item of any type.
 */
package com.brilezo.app.ui.screens

object NoContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
