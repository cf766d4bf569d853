/*
 * Group chat effect cleanup that clears the open-chat key only if it still equals this key.
 */
package com.eldatix.app

import androidx.compose.runtime.DisposableEffectResult
import com.eldatix.app.data.AppVisibility

internal class EldatixAppGroupChatDisposable(
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (AppVisibility.openChatKey == key) AppVisibility.openChatKey = null
    }
}
