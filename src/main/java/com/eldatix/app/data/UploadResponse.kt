/*
 * Holds the URL, type and name of an uploaded attachment, all non-null.
 */
package com.eldatix.app.data

data class UploadResponse(
    val attachment_url: String,
    val attachment_type: String,
    val attachment_name: String
)
