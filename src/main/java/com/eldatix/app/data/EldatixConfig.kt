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
     * here would be dropped.
     */
    val BASE_HTTP: String = "https://messenger.example"
    val BASE_WS: String = "wss://api.messenger.example/ws"
}
