package com.brilezo.app.ui.components

/**
 * Payload di condivisione (url, titolo e progetto opzionale).
 */
data class ShareTarget(
    val url: String,
    val title: String,
    val projectId: Int? = null,
)
