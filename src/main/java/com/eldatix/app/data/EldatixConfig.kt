package com.eldatix.app.data

/**
 * Адреса сервера.
 *
 * - [BASE_HTTP] — REST-API.
 * - [BASE_WS]   — WebSocket живого обмена.
 */
object EldatixConfig {
    /**
     * Leading-slash paths in EldatixApi are resolved against this host root, so any path segment
     * here would be dropped. The system properties eldatix.base_http / eldatix.base_ws point the
     * app at another server (the stand-in in stubs/); these addresses are the defaults.
     */
    val BASE_HTTP: String = System.getProperty("eldatix.base_http") ?: "https://messenger.example"
    val BASE_WS: String = System.getProperty("eldatix.base_ws") ?: "wss://api.messenger.example/ws"
}
