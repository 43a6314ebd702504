package com.alvitra.app

// Tek bir story adımı
data class StoryItem(
    val id: Int,                                   // story id
    val user_id: Int,                              // sahibi
    val story_type: String,
    val content: String? = null,                   // text story content
    val media_url: String? = null,                 // image/video url
    val thumb_url: String? = null,                 // video thumbnail url
    val bg_color: String? = "#1573D4",             // text story background
    val duration_sec: Int = 6,
    var views_count: Int = 0,
    var likes_count: Int = 0,
    var comments_count: Int = 0,
    val created_at: String? = null,
    val expires_at: String? = null,
    // UI için sade alanlar (opsiyonel)
    val username: String? = null,
    val profile_image_url: String? = null,
    // Kullanıcı etkileşimi etiketleri
    var is_viewed: Boolean = false,
    var is_liked: Boolean = false,
    var my_reaction: String? = null,
    var reaction_summary: List<StoryReactionSummary> = emptyList()
)
