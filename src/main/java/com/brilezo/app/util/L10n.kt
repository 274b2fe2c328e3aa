/*
 * Keeps the current language as Compose state, seeded from the device locale with any non-Italian
 * locale falling back to English, and picks text by it.
 */
package com.brilezo.app.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** In-app bilingual switch (Italian / English), default = system language. */
object L10n {
    var lang by mutableStateOf(if (Locale.getDefault().language == "it") "it" else "en")
    val isIt get() = lang == "it"
    @JvmName("isItNow") fun isIt() = isIt
    /**
     * Any value other than "it" makes tr return the English text.
     */
    @JvmName("applyLang") fun setLang(language: String) { lang = language }
}

/** Inline translation helper. */
fun tr(en: String, it: String) = if (L10n.isIt) it else en
