/*
 * Wraps story settings with a status; both default when not supplied.
 */
package com.alvitra.app

data class StorySettingsResponse(
    val status: String = "success",
    val settings: StorySettings = StorySettings()
)
