/*
 * Carries one optional story group with a status defaulting to success.
 */
package com.alvitra.app

data class StorySingleResponse(val status: String = "success", val group: StoryGroup? = null)
