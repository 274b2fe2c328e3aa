package com.brilezo.app.ui.screens

object ProjectFormItemDefaultKey : (Any?) -> Any? {

    /**
     * Returns null for every item, giving no custom key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
