/*
 * Gson type token that keeps the List<Post> element type at runtime.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

internal class CachedPostsTypeToken : TypeToken<List<Post>>()
