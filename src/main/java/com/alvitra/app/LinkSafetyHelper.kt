/*
 * Turns http and https URLs in plain text into tappable spans on a TextView and checks each URL's
 * host before any app opens it. applySafeLinks builds one ClickableSpan per match, and every span
 * calls handleExternalLinkClick. That method opens the single listed host directly and shows a
 * confirmation dialog for any other host; both paths end in openInBrowser.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.regex.Pattern

object LinkSafetyHelper {

    /**
     * The match is case-insensitive on the scheme, then takes every character up to whitespace,
     * angle brackets, quotes or a backtick; trailing punctuation is trimmed afterwards, not here.
     */
    private val URL_PATTERN = Pattern.compile(
        "(?i)\\bhttps?://[^\\s<>\"'`]+"
    )

    /** Küresel güvenli link davranışı — tüm uygulamada kullanın. */
    fun applySafeLinks(tv: TextView, rawText: String) {
        if (rawText.isEmpty()) {
            tv.text = ""
            return
        }

        val m = URL_PATTERN.matcher(rawText)
        var hasLinks = false
        val ssb = SpannableString(rawText)

        while (m.find()) {
            val start = m.start()
            var end = m.end()
            while (end > start + 8 && ".,;:!?)".contains(rawText[end - 1])) end--
            val url = rawText.substring(start, end)
            hasLinks = true

            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    handleExternalLinkClick(widget.context, url)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#1573D4")
                    ds.isUnderlineText = true
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        tv.text = ssb
        // Spans only receive taps while LinkMovementMethod is set; highlight colour 0 keeps a
        // tapped span from being tinted.
        if (hasLinks) {
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.highlightColor = 0
        } else {
            tv.movementMethod = null
        }
    }

    fun handleExternalLinkClick(context: Context, url: String) {
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return
        }
        val host = uri.host?.lowercase().orEmpty().removePrefix("www.")
        if (host.isEmpty()) return

        if (host == "trusted-site.example") {
            openInBrowser(context, uri)
            return
        }

        val lctx = LocaleHelper.localizedContext(context)
        AlertDialog.Builder(context)
            .setTitle(lctx.getString(R.string.ls_leave_title))
            .setMessage(lctx.getString(R.string.ls_leave_msg_fmt, host))
            .setPositiveButton(lctx.getString(R.string.ls_proceed)) { _, _ ->
                openInBrowser(context, uri)
            }
            .setNegativeButton(lctx.getString(R.string.common_cancel), null)
            .show()
    }

    private fun openInBrowser(context: Context, uri: Uri) {
        try {
            val i = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK lets the start work when context is not an Activity; any failure to start
            // shows a short localized toast instead.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                LocaleHelper.localizedContext(context).getString(R.string.ls_open_err),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
