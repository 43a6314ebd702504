/*
 * Gson type token that keeps the List<PendingAction> element type for runtime deserialization.
 */
package com.alvitra.app

import com.google.gson.reflect.TypeToken

internal class PendingActionsTypeToken : TypeToken<List<PendingAction>>()
