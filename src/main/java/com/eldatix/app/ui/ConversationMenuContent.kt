/*
 * Fills a conversation's dropdown menu with three items: pin or unpin, mute or unmute, and delete.
 * Each label is picked from the conversation's current flags and the device language. Each click
 * clears menuFor to close the menu, then launches a coroutine in the given scope. That coroutine
 * sends one API request with a bearer token and then calls reloadConversations with the same
 * scope, cache, token, user id and list state, whatever the request's outcome.
 */
package com.eldatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.NetworkModule
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extends ColumnScope so the items stack in the menu's column; the caller owns menuFor and
 * conversations, and this code writes nothing but null into menuFor.
 */
@Composable
internal fun ColumnScope.ConversationMenuContent(
    conversation: Conversation,
    scope: CoroutineScope,
    menuFor: MutableState<Conversation?>,
    token: String,
    chatCache: ChatCache,
    myUserId: String,
    conversations: MutableState<List<Conversation>>,
) {
    DropdownMenuItem(
        text = {
            PinMenuLabel(
                if (conversation.pinned) {
                    // The label follows the flag captured at composition, e.g. pinned = true gives
                    // Unpin, or its Arabic text when the default locale's language is ar.
                    tr(
                        "إلغاء التثبيت",
                        "Unpin",
                    )
                } else {
                    tr(
                        "تثبيت المحادثة",
                        "Pin conversation",
                    )
                },
            )
        },
        onClick = {
            menuFor.value = null
            scope.launch {
                // A call that cannot reach the server leaves the conversation as it was.
                runCatching {
                    // The request is chosen from the same captured flag as the label, so a click
                    // toggles: a pinned conversation is sent to unpin, an unpinned one to pin.
                    if (conversation.pinned) {
                        NetworkModule.api.unpinConversation("Bearer " + token, conversation.id)
                    } else {
                        NetworkModule.api.pinConversation("Bearer " + token, conversation.id)
                    }
                }
                // Runs after runCatching returns, so it happens on success and on failure alike.
                reloadConversations(scope, chatCache, token, myUserId, conversations)
            }
        },
    )
    DropdownMenuItem(
        text = {
            MuteMenuLabel(
                if (conversation.muted) {
                    tr(
                        "إلغاء كتم الإشعارات",
                        "Unmute notifications",
                    )
                } else {
                    tr(
                        "كتم الإشعارات",
                        "Mute notifications",
                    )
                },
            )
        },
        onClick = ClickMenu@{
            // Clears the menu owner before the request starts, so the menu closes at once rather
            // than after the network round trip.
            menuFor.value = null

            scope.launch {
                // Exceptions are swallowed here, so a failed mute or unmute shows no error and the
                // coroutine goes straight on to the reload.
                runCatching {
                    if (conversation.muted) {
                        NetworkModule.api.unmuteConversation(
                            auth =
                                "Bearer " +
                                    token,
                            peerId =
                                conversation.id,
                        )
                    } else {
                        NetworkModule.api.muteConversation(
                            auth =
                                "Bearer " +
                                    token,
                            peerId =
                                conversation.id,
                        )
                    }
                }

                reloadConversations(
                    scope =
                        scope,
                    chatCache =
                        chatCache,
                    token =
                        token,
                    myUserId =
                        myUserId,
                    conversations =
                        conversations,
                )
            }
        },
    )
    DropdownMenuItem(
        text = {
            DeleteMenuLabel()
        },
        onClick = ClickMenu@{
            menuFor.value = null
            scope.launch {
                // No confirmation step comes first: one click sends the delete request for this
                // conversation's id.
                runCatching { NetworkModule.api.deleteConversation("Bearer " + token, conversation.id) }
                reloadConversations(scope, chatCache, token, myUserId, conversations)
            }
        },
    )
}

/** The label in the device language: Arabic on an Arabic device, English otherwise. */
private fun tr(ar: String, en: String): String = if (Locale.getDefault().language == "ar") ar else en

/** Label of the pin item. */
@Composable
private fun PinMenuLabel(text: String) = Text(text)

/** Label of the mute item. */
@Composable
private fun MuteMenuLabel(text: String) = Text(text)

/** Label of the delete item. */
@Composable
private fun DeleteMenuLabel() = Text("Удалить")
