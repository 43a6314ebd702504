/*
 * Forwards popup-menu clicks for one post to PostsAdapter.handlePostMenuClick. It captures the
 * post, its position, anchor view, owner, viewer and pinned ids, and the menu item ids, so the
 * shared handler can tell which action was chosen.
 */
package com.alvitra.app

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

class PostMenuItemClickListener(
    private val position: Int,
    private val anchor: View,
    private val post: Post,
    private val ownerId: Int,
    private val viewerId: Int,
    private val pinnedPostId: Int,
    private val adapter: PostsAdapter,
    private val editItemId: Int,
    private val deleteItemId: Int,
    private val pinItemId: Int,
    private val reportItemId: Int,
    private val shareItemId: Int,
    private val spoilerItemId: Int,
) : PopupMenu.OnMenuItemClickListener {
        /**
         * The handler's Boolean tells PopupMenu whether the click was consumed.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean =
            PostsAdapter.handlePostMenuClick(
                position, anchor, post, ownerId, viewerId, pinnedPostId, adapter,
                editItemId, deleteItemId, pinItemId, reportItemId,
                shareItemId, spoilerItemId, item
            )
    }
