package com.brilezo.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: the app against the stand-in, printing what the first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val standIn = StandInRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        compose.waitForText("Home")
        repeat(20) { compose.waitForIdle(); Thread.sleep(20) }
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
