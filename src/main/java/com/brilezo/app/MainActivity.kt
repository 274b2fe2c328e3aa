package com.brilezo.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brilezo.app.data.Session
import com.brilezo.app.ui.AppRoot
import com.brilezo.app.ui.theme.BrileZoTheme

/** The app's start: restores the session, hands a site link to [DeepLink], then shows [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(applicationContext)
        if (savedInstanceState == null) DeepLink.handle(intent)
        setContent { BrileZoTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DeepLink.handle(intent)
    }
}
