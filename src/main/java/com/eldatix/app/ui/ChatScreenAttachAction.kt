/*
 * Opens the system file picker for any file type; the chosen Uri arrives through the launcher's
 * own result callback.
 */
package com.eldatix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ChatScreenAttachAction(private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>) : Function0<Unit> { override fun invoke() { filePickerLauncher.launch("*/*") } }
