package host

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldatix.app.EldatixApp
import com.eldatix.app.OpenTarget
import com.eldatix.app.data.AppVisibility
import com.eldatix.app.inviteCodeFrom
import com.eldatix.app.openTargetFrom

/**
 * Compose host of the app's activity (com.eldatix.app.MainActivity): shows [EldatixApp] fed with
 * the invite code and the chat to open that the launch intent carries, updated by later intents,
 * and keeps [AppVisibility.foreground].
 */
open class HostActivity : ComponentActivity() {
    private var inviteCode by mutableStateOf<String?>(null)
    private var openTarget by mutableStateOf<OpenTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inviteCode = inviteCodeFrom(intent)
        openTarget = openTargetFrom(intent)
        setContent {
            MaterialTheme {
                EldatixApp(inviteCode, { inviteCode = null }, openTarget, { openTarget = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        inviteCodeFrom(intent)?.let { inviteCode = it }
        openTargetFrom(intent)?.let { openTarget = it }
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.foreground = true
    }

    override fun onStop() {
        AppVisibility.foreground = false
        super.onStop()
    }
}
