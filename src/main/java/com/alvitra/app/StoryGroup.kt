package com.alvitra.app

/** Raggruppa le storie di uno stesso utente */
data class StoryGroup(
    val user_id: Int,
    val username: String? = null,
    val profile_image_url: String? = null,
    val is_own: Boolean = false,
    var has_unseen: Boolean = false,
    val latest_at: String? = null,
    val stories: MutableList<StoryItem> = mutableListOf()
)
