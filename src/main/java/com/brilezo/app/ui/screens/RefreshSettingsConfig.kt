/*
 * Lets settings screens reload the session configuration by delegating to Session.refreshConfig.
 */
package com.brilezo.app.ui.screens

import com.brilezo.app.data.Session

internal suspend fun refreshSettingsConfig() {
    Session.refreshConfig()
}
