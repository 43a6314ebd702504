/*
 * Process-wide mutable storage for story groups: the user's own group, the loaded groups, paging
 * state with an in-flight flag, and a profile URL.
 */
package com.alvitra.app

import java.util.ArrayList

/**
 * تخزين مؤقت لمجموعات الستوري.
 */
object StorySessionStore {
    var myGroup: StoryGroup? = null

    var groups: MutableList<StoryGroup> = ArrayList()

    var totalGroups: Int = 0
    var hasMore: Boolean = false
    var nextOffset: Int = 0
    var isLoadingMore: Boolean = false

    var currentUserProfileUrl: String? = null
}
