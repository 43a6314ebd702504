/*
 * Turns a spinner pick into the feed's sort value, storing it on the adapter and passing both
 * current filters to its filter callback.
 */
package com.alvitra.app

import android.view.View
import android.widget.AdapterView

import kotlin.collections.getOrNull

class FeedSortSelectedListener(
    private val holder: PostsAdapter.ComposerViewHolder,
    private val sortOptions: List<Pair<String, String>>,
    private val adapter: PostsAdapter,
) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            if (holder.suppressSelection) return
            // An out-of-range position leaves the sort unchanged, whereas the category listener
            // falls back to null for the same case.
            val sort = sortOptions.getOrNull(pos)?.second ?: return
            if (sort != adapter.selectedFeedSort) {
                adapter.selectedFeedSort = sort
                adapter.onFeedFilterChanged?.invoke(adapter.selectedFeedSort, adapter.selectedFeedCategoryId)
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
