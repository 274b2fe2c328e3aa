/*
 * Draws one entry for each index of an ImageItem list: the image at the item's url, loaded
 * asynchronously and cropped into a rounded 90 by 150 dp frame, with a round button over its
 * top-right corner. The button's click handler combines the coroutine scope, the item, the shared
 * images list and the context. It is remembered per item across recompositions.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brilezo.app.data.ImageItem
import kotlinx.coroutines.CoroutineScope

// Item content for the saved project images row: thumbnail with a remove button.
class ProjectImageItemContent(
    private val items: List<ImageItem>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val images: SnapshotStateList<ImageItem>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
        val item = items[index]
        Box {
            // Unlike the picked-screen entry, no border is drawn here, and only the clip rounds
            // the corners.
            AsyncImage(
                model = item.url,
                contentDescription = null,
                modifier = Modifier
                    .size(90.dp, 150.dp)
                    .clip(RoundedCornerShape(8.dp))
                ,
                contentScale = ContentScale.Crop,
            )

            // Remembered with scope, item and ctx as keys, so a new handler is built whenever any
            // of the three changes. The 50 percent corner shape makes the 30 dp button round.
            IconButton(
                onClick = remember(scope, item, ctx) { ImageDeleteAction(scope, item, images, ctx) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(30.dp)
                    .background(Color(0xCC060A1C), RoundedCornerShape(50))
                ,
            ) { 
                Text("×", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
