package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ReleaseInfo

internal class DismissUpdateAction(
    private val availableUpdate: MutableState<ReleaseInfo?>
) : () -> Unit {
    override fun invoke() {
        setAvailableUpdate(availableUpdate, value = null)
    }
}
