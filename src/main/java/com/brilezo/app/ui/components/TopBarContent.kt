/*
 * Shared top-bar slot contents: an empty actions row, and a back-arrow icon labelled through tr in
 * English or Italian.
 */
package com.brilezo.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brilezo.app.util.tr

/**
 * Draws nothing, for top bars without trailing actions.
 */
internal val noActions: @Composable RowScope.() -> Unit = { }

internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back", "Indietro"))
}
