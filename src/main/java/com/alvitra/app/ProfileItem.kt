/*
 * Models profile entries as a closed set: a header with the user's details and counts, an entry
 * wrapping one Post, and a load-more marker, so a when over ProfileItem needs no else branch.
 */
package com.alvitra.app

sealed class ProfileItem {
    data class Header(
        val name: String,
        val username: String,
        val profileImageUrl: String?,
        val isFollowing: Boolean,
        val postsCount: Int,
        val followersCount: Int,
        val followingCount: Int,
        val isMyProfile: Boolean,
        val coverImageUrl: String? = null,
        val publicId: String? = null,
        val showPublicId: Boolean = false,
        val bio: String? = null,
        val location: String? = null,
        val publicPhone: String? = null,
        val jobTitle: String? = null,
        val website: String? = null,
        val socialLinks: Map<String, String>? = null,
        val birthDateDisplay: String? = null,
        val isVerified: Boolean = false
    ) : ProfileItem()

    data class PostItem(val post: Post) : ProfileItem()
    /**
     * Declared as an object, so every LoadMore reference is one shared instance.
     */
    object LoadMore : ProfileItem()
}
