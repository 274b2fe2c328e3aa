package com.brilezo.app.ui.screens

object ProjectFormItemNoContentType : (Any?) -> Any? {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
