/*
 * Wraps an image deletion as a plain callable so it can be passed where a no-argument callback is
 * expected. Each call launches a new coroutine in the given scope, and deleteImage removes the
 * image from the list only after the server confirms.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brilezo.app.data.ImageItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImageDeleteAction(
    private val scope: CoroutineScope,
    private val img: ImageItem,
    private val images: SnapshotStateList<ImageItem>,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() { launchDelete() }

    private fun launchDelete() {
        // Repeated calls start separate requests.
        scope.launch {
            deleteImage(
                img = img,
                images = images,
                ctx = ctx,
            )
        }
    }
}
