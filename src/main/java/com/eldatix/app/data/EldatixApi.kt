/*
 * Declares the Retrofit endpoints of the messenger server as suspend functions. Each one returns
 * Response<T>, so callers read the HTTP status and body themselves instead of catching exceptions
 * for error codes. Authenticated calls take the full Authorization header value as a string;
 * EldatixMessagingService, for example, passes "Bearer " followed by the session token. login,
 * register and latestRelease send no header. Every path starts with a slash, so it resolves
 * against the host root of the base URL.
 */
package com.eldatix.app.data

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** REST-клиент к серверу. */
interface EldatixApi {

    /**
     * Has no Authorization header. LoginResponse.token is nullable and carries an error field, so
     * a rejected login can still come back as a parsed body.
     */
    @POST("/api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("/api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>

    /**
     * Unlike most calls below, this one takes only the header: the list belongs to the account
     * behind the token.
     */
    @GET("/api/conversations")
    suspend fun conversations(
        @Header("Authorization") auth: String,
    ): Response<ConversationsResponse>

    /** Закрепляет диалог с [peerId]. */
    @POST("/api/conversations/{peerId}/pin")
    suspend fun pinConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<Unit>

    /** Снимает закрепление диалога с [peerId] (см. [pinConversation]). */
    @DELETE("/api/conversations/{peerId}/pin")
    suspend fun unpinConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<Unit>

    /** Отключает звук диалога с [peerId]. */
    @POST("/api/conversations/{peerId}/mute")
    suspend fun muteConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<Unit>

    /** Включает звук диалога с [peerId] обратно (см. [muteConversation]). */
    @DELETE("/api/conversations/{peerId}/mute")
    suspend fun unmuteConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<Unit>

    /** Отмечает диалог с [peerId] прочитанным. */
    @POST("/api/conversations/{peerId}/read")
    suspend fun readConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<UnreadCountResponse>

    /** Снова отмечает последнее сообщение [peerId] непрочитанным (см. [readConversation]). */
    @DELETE("/api/conversations/{peerId}/read")
    suspend fun unreadConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<UnreadCountResponse>

    /** Удаляет диалог с [peerId]. */
    @DELETE("/api/conversations/{peerId}")
    suspend fun deleteConversation(
        @Header("Authorization") auth: String,
        @Path("peerId") peerId: String,
    ): Response<Unit>

    /**
     * Retrofit leaves out query parameters that are null. A call with only auth and accountId
     * therefore gets the server's default page, and before or after are added for paging.
     */
    @GET("/api/messages/{accountId}")
    suspend fun messages(
        @Header("Authorization") auth: String,
        @Path("accountId") accountId: String,
        @Query("before") before: String? = null,
        @Query("after") after: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<MessagesResponse>

    /**
     * Retrofit URL-encodes q, so callers pass the raw search text.
     */
    @GET("/api/users/search")
    suspend fun searchUsers(
        @Header("Authorization") auth: String,
        @Query("q") q: String,
    ): Response<UserSearchResponse>

    @GET("/api/messages/search")
    suspend fun searchMessages(
        @Header("Authorization") auth: String,
        @Query("q") q: String,
    ): Response<MessageSearchResponse>

    /**
     * PATCH sends UpdateMeRequest as a partial profile update.
     */
    @PATCH("/api/me")
    suspend fun updateMe(
        @Header("Authorization") auth: String,
        @Body body: UpdateMeRequest,
    ): Response<UpdateMeResponse>

    @POST("/api/me/password")
    suspend fun changePassword(
        @Header("Authorization") auth: String,
        @Body body: PasswordRequest,
    ): Response<GenericResponse>

    @GET("/api/me/sessions")
    suspend fun getSessions(
        @Header("Authorization") auth: String,
    ): Response<SessionsResponse>

    @HTTP(method = "DELETE", path = "/api/me/sessions", hasBody = true)
    suspend fun deleteSession(
        @Header("Authorization") auth: String,
        @Body body: DeleteSessionRequest,
    ): Response<GenericResponse>

    @GET("/api/me/privacy")
    suspend fun getPrivacy(
        @Header("Authorization") auth: String,
    ): Response<PrivacyResponse>

    @POST("/api/me/privacy")
    suspend fun setPrivacy(
        @Header("Authorization") auth: String,
        @Body body: PrivacyRequest,
    ): Response<GenericResponse>

    /** Последний опубликованный выпуск клиента для [platform]. */
    @GET("/api/releases/latest")
    suspend fun latestRelease(
        @Query("platform") platform: String = "android",
    ): Response<ReleaseInfo>

    @POST("/api/me/avatar")
    @Multipart
    suspend fun uploadAvatar(
        @Header("Authorization") auth: String,
        @Part file: MultipartBody.Part,
    ): Response<AvatarResponse>

    @POST("/api/messages/upload")
    @Multipart
    suspend fun uploadAttachment(
        @Header("Authorization") auth: String,
        @Part file: MultipartBody.Part,
    ): Response<UploadResponse>

    /** Регистрирует FCM-токен устройства для пуш-уведомлений (см. EldatixMessagingService). */
    @POST("/api/push/fcm")
    suspend fun registerFcm(
        @Header("Authorization") auth: String,
        @Body body: FcmTokenRequest,
    ): Response<GenericResponse>

    @HTTP(method = "DELETE", path = "/api/push/fcm", hasBody = true)
    suspend fun unregisterFcm(
        @Header("Authorization") auth: String,
        @Body body: FcmTokenRequest,
    ): Response<GenericResponse>

    @GET("/api/groups")
    suspend fun groups(
        @Header("Authorization") auth: String,
    ): Response<GroupsResponse>

    @GET("/api/groups/{groupId}/messages")
    suspend fun groupMessages(
        @Header("Authorization") auth: String,
        @Path("groupId") groupId: String,
    ): Response<GroupMessagesResponse>

    /**
     * Returns the created Group directly, not a wrapper object like the list calls use.
     */
    @POST("/api/groups")
    suspend fun createGroup(
        @Header("Authorization") auth: String,
        @Body body: CreateGroupRequest,
    ): Response<Group>
}
