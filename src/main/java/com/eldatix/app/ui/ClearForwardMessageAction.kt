/*
 * A callback that clears the pending forward message by setting its state to null.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Message

internal class ClearForwardMessageAction(
    private val forwardMsg: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        setForwardMsg(forwardMsg, null)
    }
}
