/*
 * Builds a link preview card in code and makes it the only child of a given container, or clears
 * and hides the container when there is nothing to preview. A single bind call reads a
 * LinkPreviewInfo and adds a full-width image only for https or /uploads/ addresses. It then adds
 * a text block of site label, title, description, a divider and a fixed footer. Clicking the card
 * hands the original url to LinkSafetyHelper, and an optional long-click listener is attached as
 * given. Each call first removes the container's old views, so repeated binds on a reused
 * container never stack cards.
 */
package com.alvitra.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView

object LinkPreviewBinder {

    fun bind(
        container: FrameLayout?,
        lp: LinkPreviewInfo?,
        hasUploadedMedia: Boolean,
        longClickListener: View.OnLongClickListener? = null
    ) {
        // A null container means nothing is touched, not even visibility.
        if (container == null) return

        // لا تعرض بطاقة معاينة إذا كان هناك وسائط مرفوعة
        if (hasUploadedMedia || lp == null || lp.url.isBlank()) {
            container.removeAllViews()
            container.visibility = View.GONE
            return
        }

        val ctx = container.context
        // The result is truncated, not rounded: dp(12) at density 2.75 gives 33.0, and at 1.5
        // dp(1) gives 1.
        fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

        container.removeAllViews()
        container.visibility = View.VISIBLE

        // ── البطاقة الجذر ──────────────────────────────────────────────────────
        val card = MaterialCardView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            radius = dp(12).toFloat()
            cardElevation = 0f
            strokeWidth = dp(1)
            strokeColor = Color.parseColor("#E2E8F0")
            setCardBackgroundColor(Color.parseColor("#F8FAFC"))
            isClickable = true
            isFocusable = true
        }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // ── صورة الرابط الفاخرة كاملة العرض ─────────────────────────────────
        val imgUrl = lp.image_url?.trim()
        if (!imgUrl.isNullOrEmpty() && (imgUrl.startsWith("https://") || imgUrl.startsWith("/uploads/"))) {
            val fullImg = OfflineStore.resolveUrl(imgUrl)
            val thumbWrap = FrameLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(190)
                )
                setBackgroundColor(Color.parseColor("#E2E8F0"))
            }
            val iv = ImageView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk, so
            // rebinding the same preview avoids a refetch.
            Glide.with(ctx).load(fullImg).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv)
            thumbWrap.addView(iv)

            // شارة الفيديو إن وُجد
            if (lp.type == "video") {
                val badge = TextView(ctx).apply {
                    text = ctx.getString(R.string.lp_video_badge)
                    textSize = 11f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#CC0F172A"))
                        cornerRadius = dp(20).toFloat()
                    }
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.START
                    ).apply { setMargins(dp(10), dp(10), dp(10), dp(10)) }
                }
                thumbWrap.addView(badge)
            }
            root.addView(thumbWrap)
        }

        // ── منطقة النصوص ───────────────────────────────────────────────────────
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }

        // An empty but non-null site_name wins over domain here, leaving the label blank after the
        // trim.
        val siteRaw = lp.site_name ?: lp.domain ?: ctx.getString(R.string.lp_external_default)
        val siteName = siteRaw.trim()
        val domain = (lp.domain ?: "").trim()

        // اسم الموقع + النطاق
        val tvMeta = TextView(ctx).apply {
            // The domain is shown only when it differs, ignoring case. Site "GitHub" with domain
            // "github.com" shows "GitHub  •  github.com". A null site_name with domain
            // "example.com" takes the domain as its name, so it appears once.
            text = if (domain.isNotEmpty() && !domain.equals(siteName, ignoreCase = true))
                "$siteName  •  $domain" else siteName
            textSize = 11.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#2563EB")) // لون أزرق احترافي
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        body.addView(tvMeta)

        // A non-null but empty or whitespace title is not replaced, so it ends empty and the title
        // view is skipped.
        val titleRaw = lp.title ?: domain.ifEmpty { ctx.getString(R.string.lp_external_default) }
        val titleTxt = titleRaw.trim()

        if (titleTxt.isNotEmpty()) {
            val tvTitle = TextView(ctx).apply {
                text = titleTxt
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#0F172A"))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
            body.addView(tvTitle)
        }

        // الوصف (إن وُجد)
        val descTxt = (lp.description ?: "").trim()
        if (descTxt.isNotEmpty()) {
            val tvDesc = TextView(ctx).apply {
                text = descTxt
                textSize = 12.5f
                setTextColor(Color.parseColor("#475569"))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
            body.addView(tvDesc)
        }

        // فاصل رفيع
        val divider = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)
            ).apply { topMargin = dp(7); bottomMargin = dp(6) }
            setBackgroundColor(Color.parseColor("#E2E8F0"))
        }
        body.addView(divider)

        // نص إرشادي قوي
        val tvFoot = TextView(ctx).apply {
            text = ctx.getString(R.string.lp_open_orig)
            textSize = 11.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1D4ED8")) // أزرق داكن فاخر
        }
        body.addView(tvFoot)

        root.addView(body)
        card.addView(root)

        // نقر البطاقة يمرّر الرابط الأصلي إلى LinkSafetyHelper
        card.setOnClickListener {
            com.alvitra.app.LinkSafetyHelper.handleExternalLinkClick(ctx, lp.url)
        }
        // Without a listener the card keeps none, because it is freshly created on each bind.
        if (longClickListener != null) card.setOnLongClickListener(longClickListener)

        // The card is attached only after it is fully built, as the container's single child.
        container.addView(card)
    }
}
