/*
 * Resolves R ids for a string, drawable, style and color through the Robolectric application
 * context, and checks that each one returns the expected value.
 */
package com.brilezo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hand-written R.java ids resolve in the resource table that aapt made. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun handWrittenIdsResolve() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("BrileZo", ctx.getString(R.string.app_name))
        assertNotNull(ctx.getDrawable(R.drawable.ic_logo))
        assertEquals("Theme.BrileZo", ctx.resources.getResourceEntryName(R.style.Theme_BrileZo))
        // 0xFF060A1C is a Long literal, so toInt() is needed to match the ARGB Int that getColor
        // returns.
        assertEquals(0xFF060A1C.toInt(), ctx.getColor(R.color.bg))
    }
}
