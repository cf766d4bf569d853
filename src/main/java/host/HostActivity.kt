package host

import androidx.activity.ComponentActivity

/** Base of the app's activity (com.eldatix.app.MainActivity). */
open class HostActivity : ComponentActivity()
