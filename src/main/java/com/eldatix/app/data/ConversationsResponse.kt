/*
 * Wraps the conversation array under the `conversations` key, with no empty-list default.
 */
package com.eldatix.app.data

data class ConversationsResponse(val conversations: List<Conversation>)
