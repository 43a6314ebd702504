/*
 * Turns a spinner pick into the feed's category filter, storing the chosen id on the adapter and
 * passing the current sort and category to its filter callback.
 */
package com.alvitra.app

import android.view.View
import android.widget.AdapterView

import kotlin.collections.getOrNull

class FeedCategorySelectedListener(
    private val holder: PostsAdapter.ComposerViewHolder,
    private val entries: List<Pair<String, Int?>>,
    private val adapter: PostsAdapter,
) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            // Nothing is stored or reported while the holder's suppressSelection flag is true.
            if (holder.suppressSelection) return
            // A position without an entry selects all categories (null).
            val categoryId = entries.getOrNull(pos)?.second
            // Re-picking the current category, such as null again, fires no callback.
            if (categoryId != adapter.selectedFeedCategoryId) {
                adapter.selectedFeedCategoryId = categoryId
                adapter.onFeedFilterChanged?.invoke(adapter.selectedFeedSort, adapter.selectedFeedCategoryId)
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
