/*
 * Reads a content URI fully into memory as a multipart "file" part, returning null when the stream
 * cannot be opened or anything throws.
 */
package com.eldatix.app.ui

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Читает файл из content-uri в MultipartBody.Part (целиком в память). */
fun readFilePart(context: Context, uri: Uri): MultipartBody.Part? {
    return try {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val name = "upload_" + System.currentTimeMillis()
        // A null stream from the resolver also yields null; use closes the stream afterward.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        MultipartBody.Part.createFormData("file", name, body)
    } catch (_: Throwable) {
        null
    }
}
