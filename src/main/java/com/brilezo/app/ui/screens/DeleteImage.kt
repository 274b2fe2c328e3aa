/*
 * Sends a delete request for one image and, only when it succeeds, drops it from the shared list;
 * failures show a toast.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

suspend fun deleteImage(img: ImageItem, images: SnapshotStateList<ImageItem>, ctx: Context) {
    action("/my/images/${img.id}/delete").onSuccess {
    // Removal waits for server success.
    images.remove(img)
    }.onFailure { toast(ctx, it.message ?: "") }
}
