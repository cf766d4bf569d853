/*
 * Action that starts a conference with the given agents. It does nothing when the call manager is
 * null.
 */
package com.eldatix.app

import com.eldatix.app.data.CallManager

internal class EldatixAppStartConference(
    private val callManager: CallManager?,
) : (List<String>) -> Unit {
    override fun invoke(agents: List<String>) {
        callManager?.startConference(agents)
    }
}
