/*
 * Holds shared composable lambdas and the small functions they call for the admin screens. Each
 * field is a lambda that calls one static function in this object, and RowScope lambdas pass their
 * receiver on as an argument. The functions shown here do three jobs. One lays out a sponsor's
 * logo, labels and counts in a row. One draws a red delete icon. The rest write a string into a
 * MutableState.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.Sponsor
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

/**
 * A Kotlin object initializes its vals once, so each field returns the same lambda instance every
 * time it is read instead of a new one per call.
 */
internal object `ComposableSingletons$AdminScreensKt` {
  internal val `lambda$1867152663`: @Composable () -> Unit = { `lambda_1867152663$lambda$0`() }

  internal val `lambda$_1215597110`: @Composable () -> Unit = { `lambda__1215597110$lambda$33`() }

  /**
   * The RowScope receiver is passed as `this`, so the called function gets the Row's scope as a
   * plain parameter.
   */
  internal val `lambda$_1191032274`: @Composable RowScope.() -> Unit = { `lambda__1191032274$lambda$34`(this) }

  internal val `lambda$_2139084240`: @Composable RowScope.() -> Unit = { `lambda__2139084240$lambda$35`(this) }

  internal val `lambda$_1656076619`: @Composable () -> Unit = { `lambda__1656076619$lambda$36`() }

  internal val `lambda$1401677810`: @Composable () -> Unit = { `lambda_1401677810$lambda$37`() }

  internal val `lambda$745230117`: @Composable () -> Unit = { `lambda_745230117$lambda$63`() }

  internal val `lambda$_1403245333`: @Composable () -> Unit = { `lambda__1403245333$lambda$87`() }

  internal val `lambda$1271060999`: @Composable () -> Unit = { `lambda_1271060999$lambda$105`() }

  internal val `lambda$1570472842`: @Composable () -> Unit = { `lambda_1570472842$lambda$120`() }

  internal val `lambda$_678266849`: @Composable () -> Unit = { `lambda__678266849$lambda$121`() }

  internal val `lambda$_1066253705`: @Composable () -> Unit = { `lambda__1066253705$lambda$146`() }

  internal val `lambda$768775377`: @Composable () -> Unit = { `lambda_768775377$lambda$147`() }

  internal val `lambda$112327684`: @Composable () -> Unit = { `lambda_112327684$lambda$165`() }

  internal val `lambda$_1268676728`: @Composable () -> Unit = { `lambda__1268676728$lambda$166`() }

  // Sponsor summary row: logo, name with tier/type/status, and view/click counts.
  @JvmStatic
  @Composable
  internal fun `lambda_112327684$lambda$165$lambda$164$lambda$163$lambda$162$lambda$161$lambda$160`(
    sponsor: Sponsor,
    panelScope: ColumnScope
  ) {
    // Vertical centering lines up the 44dp logo, the two text lines and the count column on one
    // axis.
    Row(verticalAlignment = Alignment.CenterVertically) {
      val logoUrl = sponsor.logoUrl
      // With a null logoUrl no image is drawn, but the spacer below still adds 10dp, so the name
      // starts 10dp from the row's edge.
      if (logoUrl != null) {
        // ContentScale.Fit keeps the whole logo inside the 44×44dp box, and the clip rounds its
        // corners to 8dp.
        AsyncImage(
          model = logoUrl,
          contentDescription = null,
          modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
          contentScale = ContentScale.Fit
        )
      }
      Spacer(Modifier.width(10.dp))
      // weight(1f) gives this column all the width left after the logo and counts, which pushes
      // the counts column to the row's far end.
      Column(Modifier.weight(1f)) {
        Text(sponsor.name, fontWeight = FontWeight.Bold)
        // Example: with tierLabel "Gold", typeLabel "Banner" and active false, this shows "Gold ·
        // Banner · " followed by the tr label for inactive. When active is true, the line ends
        // after typeLabel.
        Text(
          sponsor.tierLabel + " \u00b7 " + sponsor.typeLabel +
            (if (!sponsor.active) " \u00b7 " + tr("inactive", "disattivo") else ""),
          color = C.muted,
          fontSize = 12.sp
        )
      }
      // End alignment right-aligns both count lines, so numbers of different widths share a right
      // edge.
      Column(horizontalAlignment = Alignment.End) {
        Text("${sponsor.impressions} " + tr("views", "viste"), color = C.muted, fontSize = 11.sp)
        // The word "click" is a literal and does not go through tr, so it reads the same in both
        // languages.
        Text("${sponsor.clicks} click", fontSize = 11.sp, fontWeight = FontWeight.Bold)
      }
    }
  }

  @JvmStatic
  @Composable
  internal fun `lambda__1268676728$lambda$166`() {
    // The null contentDescription gives the icon no accessibility label, and the red tint comes
    // from C.red.
    Icon(Icons.Default.Delete, contentDescription = null, tint = C.red)
  }

  /**
   * Writes the incoming value straight into the state with no trimming or checks. Writing to a
   * MutableState makes Compose recompose whatever reads it.
   */
  @JvmStatic
  private fun `lambda_745230117$lambda$63$lambda$40`(state: MutableState<String>, value: String) {
    state.value = value
  }

  @JvmStatic
  private fun `lambda_745230117$lambda$63$lambda$43`(state: MutableState<String>, value: String) {
    state.value = value
  }

  @JvmStatic
  private fun `lambda_745230117$lambda$63$lambda$46`(state: MutableState<String>, value: String) {
    state.value = value
  }

  /**
   * Same direct write as the setters above, used from a different lambda group.
   */
  @JvmStatic
  private fun `lambda__1403245333$lambda$87$lambda$66`(state: MutableState<String>, value: String) {
    state.value = value
  }

  @JvmStatic
  private fun `lambda__1403245333$lambda$87$lambda$69`(state: MutableState<String>, value: String) {
    state.value = value
  }

  /**
   * Same direct write, so the state holds exactly the string passed in, including an empty one.
   */
  @JvmStatic
  private fun `lambda_1271060999$lambda$105$lambda$90`(state: MutableState<String>, value: String) {
    state.value = value
  }

  /**
   * Same direct write, where each call replaces the previous value.
   */
  @JvmStatic
  private fun `lambda_1570472842$lambda$120$lambda$108`(state: MutableState<String>, value: String) {
    state.value = value
  }

  /**
   * Same direct write as every other setter in this object.
   */
  @JvmStatic
  private fun `lambda__1066253705$lambda$146$lambda$124`(state: MutableState<String>, value: String) {
    state.value = value
  }
}
