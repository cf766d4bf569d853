package com.eldatix.app.ui

import androidx.compose.runtime.MutableState

internal class DownloadProgressHandler(
    private val downloadingUpdate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(isDownloading: Boolean) {
        setDownloadingUpdate(downloadingUpdate, isDownloading)
    }
}
