/*
 * Adapts a popup menu click to the adapter's static handler. It captures the row position, anchor
 * view, post, three offsets and five codes when the menu is built, then passes them along with the
 * clicked item.
 */
package com.alvitra.app

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

class UserProfileAdapterMenuListener(
    private val position: Int,
    private val anchor: View,
    private val post: Post,
    private val offsetA: Int,
    private val offsetB: Int,
    private val offsetC: Int,
    private val adapter: UserProfileAdapter,
    private val codeA: Int,
    private val codeB: Int,
    private val codeC: Int,
    private val codeD: Int,
    private val codeE: Int
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return UserProfileAdapter.handleMenuItemClick(
            position, anchor, post, offsetA, offsetB,
            offsetC, adapter, codeA, codeB, codeC, codeD, codeE, item
        )
    }
}
