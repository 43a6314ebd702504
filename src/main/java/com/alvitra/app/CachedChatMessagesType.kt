/*
 * Captures the List<ChatMessage> type so Gson can deserialize lists.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

class CachedChatMessagesType : TypeToken<List<ChatMessage>>()
