/*
 * Describes one release by platform and version; download link and notes may be null.
 */
package com.eldatix.app.data

data class ReleaseInfo(
    val platform: String,
    val version: String,
    val download_url: String?,
    val notes: String?
)
