package com.eldatix.app.ui

import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.UploadResponse
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Загружает вложение. Любой ответ сервера (включая !isSuccessful) возвращается
 * как Result.success(Response); любое исключение, включая
 * CancellationException, — как Result.failure.
 */
suspend fun uploadAttachmentResult(token: String, part: MultipartBody.Part): Result<Response<UploadResponse>> =
    try {
        // The token is sent as a Bearer header, so "abc" becomes "Bearer abc".
        Result.success(NetworkModule.api.uploadAttachment("Bearer $token", part))
    } catch (e: Throwable) {
        Result.failure(e)
    }
