package com.alvitra.app

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView

/** Shows a name followed by a blue check mark for verified accounts. */
object VerifiedBadgeHelper {

    private const val BADGE = "✓"

    fun setNameWithBadge(tv: TextView, name: String?, verified: Boolean) {
        val text = name.orEmpty()
        if (!verified) { tv.text = text; return }
        val sb = SpannableStringBuilder(text).append(' ')
        val start = sb.length
        sb.append(BADGE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#1D9BF0")), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = sb
    }
}
