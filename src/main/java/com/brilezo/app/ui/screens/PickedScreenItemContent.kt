/*
 * Draws one entry for each index of a Uri list: the image loaded asynchronously from that Uri,
 * cropped into a 90 by 150 dp frame with rounded corners, and a small button over its top-right
 * corner. The button's click handler is built from the shared screens list and the entry's Uri. It
 * is remembered so recompositions reuse it.
 */
package com.brilezo.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.brilezo.app.ui.theme.C

// Item content for newly picked screenshots: bordered thumbnail with a remove button.
class PickedScreenItemContent(
    private val items: List<Uri>,
    private val screens: SnapshotStateList<Uri>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size, so the caller
        // must pass indexes taken from this same list.
        val uri = items[index]
        // Box stacks its children in order, so the button declared second is drawn over the image.
        Box {
            // Clipping comes before the border, so the image corners are cut to the same 8 dp
            // radius that the outline follows.
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier
                    .size(90.dp, 150.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(
                    width = 2.dp,
                    color = C.cyan,
                    shape = RoundedCornerShape(8.dp),
                )
                ,
                contentScale = ContentScale.Crop,
            )

            // Keyed on uri alone: the handler instance is kept while this entry shows the same Uri
            // and rebuilt when it changes. RoundedCornerShape(50) means 50 percent corners, which
            // turns the 30 dp square into a circle.
            IconButton(
                onClick = remember(uri) { RemovePickedScreenAction(screens, uri) },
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
