/*
 * Gson type token for List<Post>, matching CachedPostsTypeToken's type but as a separate class.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

internal class CachedVideosFeedTypeToken : TypeToken<List<Post>>()
