/*
 * A callable that removes one picked screenshot URI from the shared list.
 */
package com.brilezo.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

class RemovePickedScreenAction(
    private val screens: SnapshotStateList<Uri>,
    private val uri: Uri,
) : () -> Unit {

    override fun invoke() { removeScreen() }

    private fun removeScreen() {
        // Removes only the first equal URI.
        screens.remove(uri)
    }
}
