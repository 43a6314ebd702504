/*
 * Gson type token that keeps the List<Comment> element type at runtime.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

internal class CachedCommentsTypeToken : TypeToken<List<Comment>>()
