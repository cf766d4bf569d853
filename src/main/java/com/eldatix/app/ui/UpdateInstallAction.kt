package com.eldatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ReleaseInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateInstallAction(
    private val scope: CoroutineScope,
    private val updateContext: Context,
    private val release: ReleaseInfo,
    private val downloadingUpdate: MutableState<Boolean>,
    private val availableUpdate: MutableState<ReleaseInfo?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            downloadAndInstallUpdate(updateContext, release, downloadingUpdate, availableUpdate)
        }
    }
}
