/*
 * Captures List<MessageReaction> as a runtime type for Gson deserialization.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

class MessageReactionListType : TypeToken<List<MessageReaction>>()
