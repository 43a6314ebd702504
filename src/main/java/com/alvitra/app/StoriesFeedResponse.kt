/*
 * Holds one page of story groups, a separate my_group entry, paging position and story settings.
 */
package com.alvitra.app

data class StoriesFeedResponse(
    val status: String = "success",
    val my_group: StoryGroup? = null,
    val groups: List<StoryGroup> = emptyList(),
    val total_groups: Int = 0,
    val next_offset: Int = 0,
    val has_more: Boolean = false,
    val settings: StorySettings = StorySettings()
)
