/*
 * Styles the feed filter spinner rows, running the closed view and each drop-down row through one
 * decorate step that differs only in text size, line limit and padding. A label containing a space
 * gets its leading part shrunk, unless it matches a fixed category or sort label.
 */
package com.alvitra.app

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FilterSpinnerAdapter(private val ctx: Context, private val items: List<String>) :
        ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {

        private fun decorate(tv: TextView, raw: String, baseSize: Float, singleLine: Boolean) {
            // The set is rebuilt from string resources on every call, so it compares against the
            // context's current strings.
            val allLabels = setOf(
                ctx.getString(R.string.feed_all_categories),
                ctx.getString(R.string.feed_sort_newest),
                ctx.getString(R.string.feed_sort_popular),
                ctx.getString(R.string.feed_sort_oldest)
            )
            // For example, in "Ab Cd" spIdx is 2, so characters 0–1 render at 85% size; an spIdx
            // of 0 or -1 leaves the text that super already set.
            val spIdx = raw.indexOf(' ')
            // Render the part before the first space smaller, except for the fixed
            // "all categories" and sort labels.
            if (spIdx > 0 && raw !in allLabels) {
                val ss = SpannableString(raw)
                ss.setSpan(
                    RelativeSizeSpan(0.85f),
                    0,
                    spIdx,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tv.text = ss
            }
            // The size is set in sp units for every row, whether or not it was spanned.
            tv.textSize = baseSize
            tv.setTextColor(Color.parseColor("#1F2937"))
            if (singleLine) {
                tv.maxLines = 1
                tv.ellipsize = TextUtils.TruncateAt.END
            }
            tv.textDirection = LocaleHelper.textDir(ctx)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent) as TextView
            // A missing item is decorated as an empty string, which has no space and so gets no
            // span.
            decorate(v, items.getOrNull(position) ?: "", 12.5f, true)
            return v
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getDropDownView(position, convertView, parent) as TextView
            decorate(v, items.getOrNull(position) ?: "", 13.5f, false)
            // These padding values are raw pixels, so the real spacing varies with screen density.
            v.setPadding(28, 22, 28, 22)
            return v
        }
    }
