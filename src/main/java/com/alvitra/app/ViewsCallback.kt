package com.alvitra.app

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills the owner's views sheet with one row per viewer: avatar, name and view time. A row opens
 * that viewer's profile.
 */
internal class ViewsCallback(
    private val listBox: LinearLayout,
    private val activity: StoryViewerActivity
) : Callback<StoryViewsListResponse> {

    override fun onResponse(call: Call<StoryViewsListResponse>, response: Response<StoryViewsListResponse>) {
        val resp = response.body()
        if (!response.isSuccessful || resp == null) {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.likes_server_err)), Toast.LENGTH_SHORT).show()
            return
        }
        listBox.removeAllViews()
        if (resp.viewers.isEmpty()) {
            listBox.addView(TextView(activity).apply {
                text = activity.getString(R.string.sv_no_views)
                setTextColor(Color.parseColor("#6B7280"))
                setPadding(0, 24, 0, 24)
            })
            return
        }
        resp.viewers.forEach { v ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 12, 0, 12)
                setOnClickListener {
                    activity.startActivity(Intent(activity, UserProfileActivity::class.java).putExtra("USER_ID", v.user_id))
                }
            }
            val img = CircleImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(96, 96).apply { marginEnd = 24 }
            }
            val av = v.profile_image_url
            if (!av.isNullOrBlank()) Glide.with(activity).load(OfflineStore.resolveUrl(av)).placeholder(android.R.drawable.ic_menu_myplaces).into(img)
            else img.setImageResource(android.R.drawable.ic_menu_myplaces)
            val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(activity).apply {
                text = v.username ?: activity.getString(R.string.up_default_user)
                textSize = 14.5f
                setTextColor(Color.parseColor("#0F172A"))
                setTypeface(null, android.graphics.Typeface.BOLD)
            })
            texts.addView(TextView(activity).apply {
                text = TimeFormatter.formatRelativeTime(v.viewed_at)
                textSize = 11.5f
                setTextColor(Color.parseColor("#64748B"))
            })
            row.addView(img)
            row.addView(texts)
            listBox.addView(row)
        }
    }

    override fun onFailure(call: Call<StoryViewsListResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
