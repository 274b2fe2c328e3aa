package com.brilezo.app.ui.components

/**
 * Wrapper per dati asincroni con 3 stati (mutuamente esclusivi).
 */
sealed class Load<out T> {
    /**
     * Nothing plus out variance lets Loading and Error stand for any Load<T>.
     */
    data object Loading : Load<Nothing>()
    data class Ready<T>(val data: T) : Load<T>()
    data class Error(val message: String) : Load<Nothing>()
}
