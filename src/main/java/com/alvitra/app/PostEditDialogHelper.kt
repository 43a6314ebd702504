/*
 * Builds and shows an in-code dialog for editing an existing post: text with emoji shortcuts, an
 * optional category chosen from a grid of chips, location fields, a comment-permission picker and,
 * for posts with their own media, a toggle that marks the media for removal. The form starts from
 * the post's values and keeps its choices in local variables (categories, columns, selected
 * category, media flag), which the click handlers and network callbacks capture and change. If the
 * caller supplies no top-level categories, they are fetched and the grid is redrawn when they
 * arrive. Pressing Save checks the input, builds an EditPostRequest and sends it. Only a
 * successful response closes the dialog and passes an EditedPostResult to onSaved.
 */
package com.alvitra.app

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PostEditDialogHelper {

    fun show(
        activity: Activity,
        currentUserId: Int,
        post: Post,
        initialCategories: List<CategoryItem> = emptyList(),
        initialColumns: Int = 3,
        onSaved: (EditedPostResult) -> Unit
    ) {
        // Only top-level categories (parent_id == null) become chips. allCategories keeps the full
        // list so the name lookup at save time can still match any id in it.
        var categories = initialCategories.filter { it.parent_id == null }
        var allCategories = initialCategories
        // Clamps the grid width, e.g. 0 becomes 1 and 10 becomes 6.
        var columns = initialColumns.coerceIn(1, 6)
        // Can start as an id that matches no chip, such as a child category. No chip is then
        // highlighted, but the clear button is still shown.
        var selectedCategoryId: Int? = post.category_id
        var removeMedia = false

        val scroll = ScrollView(activity)
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(36, 24, 36, 16)
        scroll.addView(box)

        val etContent = EditText(activity)
        etContent.setText(post.content)
        etContent.hint = activity.getString(R.string.composer_whats_on_mind)
        etContent.minLines = 3
        etContent.maxLines = 8
        etContent.gravity = Gravity.TOP or Gravity.START
        etContent.setPadding(24, 20, 24, 20)
        etContent.background = GradientDrawable().apply {
            setColor(0xFFF9FAFB.toInt())
            setStroke(2, 0xFFD1D5DB.toInt())
            cornerRadius = 18f
        }
        box.addView(etContent)

        val emojiScroll = HorizontalScrollView(activity)
        emojiScroll.isHorizontalScrollBarEnabled = false
        emojiScroll.setPadding(0, 10, 0, 6)
        val emojiRow = LinearLayout(activity)
        emojiRow.orientation = LinearLayout.HORIZONTAL
        val emojis = listOf("😊", "😂", "❤️", "👍", "🔥", "🎉", "😢", "🙏", "😍", "👏", "🤔", "💯", "🌟", "✨")
        emojis.forEach { emoji ->
            val tv = TextView(activity)
            tv.text = emoji
            tv.textSize = 20f
            tv.setPadding(12, 6, 12, 6)
            tv.setOnClickListener {
                // selectionStart is -1 when the field has no cursor, so the emoji is then inserted
                // at position 0 instead of failing.
                val start = etContent.selectionStart.coerceAtLeast(0)
                etContent.text?.insert(start, emoji)
            }
            emojiRow.addView(tv)
        }
        emojiScroll.addView(emojiRow)
        box.addView(emojiScroll)

        val catHeaderRow = LinearLayout(activity)
        catHeaderRow.orientation = LinearLayout.HORIZONTAL
        catHeaderRow.gravity = Gravity.CENTER_VERTICAL
        catHeaderRow.setPadding(0, 14, 0, 6)

        val tvCatTitle = TextView(activity)
        tvCatTitle.text = activity.getString(R.string.pedit_cat_opt)
        tvCatTitle.textSize = 13.5f
        tvCatTitle.setTextColor(0xFF1F2937.toInt())
        tvCatTitle.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        val btnClearCat = TextView(activity)
        btnClearCat.text = activity.getString(R.string.pedit_clear_cat)
        btnClearCat.textSize = 12f
        btnClearCat.setTextColor(0xFFDC2626.toInt())
        btnClearCat.setPadding(12, 6, 12, 6)
        // Set here for the first layout; renderCats sets it again on every redraw.
        btnClearCat.visibility = if (selectedCategoryId != null) View.VISIBLE else View.GONE

        catHeaderRow.addView(tvCatTitle)
        catHeaderRow.addView(btnClearCat)
        box.addView(catHeaderRow)

        val catGrid = GridLayout(activity)
        catGrid.columnCount = columns
        catGrid.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        box.addView(catGrid)

        val tvCatLoading = TextView(activity)
        tvCatLoading.text = activity.getString(R.string.pedit_loading_cats)
        tvCatLoading.textSize = 12f
        tvCatLoading.setTextColor(0xFF6B7280.toInt())
        // The loading text shows while there are no top-level categories, either before the fetch
        // below finishes or when the caller passed only child categories.
        tvCatLoading.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
        box.addView(tvCatLoading)

        // Clears the grid and rebuilds every chip from the current state. It runs once at setup,
        // after each chip or clear click, and when fetched categories arrive, so a selection
        // change only needs the state updated and this function called.
        fun renderCats() {
            catGrid.removeAllViews()
            catGrid.columnCount = columns.coerceIn(1, 6)
            btnClearCat.visibility = if (selectedCategoryId != null) View.VISIBLE else View.GONE
            if (categories.isEmpty()) {
                tvCatLoading.visibility = View.VISIBLE
                return
            }
            tvCatLoading.visibility = View.GONE

            categories.forEach { cat ->
                val isSelected = selectedCategoryId?.equals(cat.id) == true
                val chip = TextView(activity)
                // A blank or missing icon yields "", and the chip then shows only the name.
                val icon = cat.icon?.trim().orEmpty()
                chip.text = if (icon.isNotEmpty()) {
                    val text = "$icon ${cat.name}"
                    SpannableString(text).apply {
                        // Shrinks just the icon to 85%. icon.length counts UTF-16 units, so a
                        // two-unit emoji in "X Music" is spanned over 0..2 and the space and name
                        // keep full size.
                        setSpan(RelativeSizeSpan(0.85f), 0, icon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    cat.name
                }
                chip.textSize = 12.5f
                chip.gravity = Gravity.CENTER
                chip.maxLines = 1
                chip.ellipsize = TextUtils.TruncateAt.END
                chip.setPadding(12, 14, 12, 14)
                chip.setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFF1F2937.toInt())
                chip.background = GradientDrawable().apply {
                    setColor(if (isSelected) 0xFF2563EB.toInt() else 0xFFF3F4F6.toInt())
                    setStroke(2, if (isSelected) 0xFF2563EB.toInt() else 0xFFE5E7EB.toInt())
                    cornerRadius = 26f
                }

                val lp = GridLayout.LayoutParams()
                // Width 0 combined with the weighted column spec below makes all columns share the
                // grid width equally instead of sizing to their text.
                lp.width = 0
                lp.height = GridLayout.LayoutParams.WRAP_CONTENT
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                lp.setMargins(5, 5, 5, 5)
                chip.layoutParams = lp

                chip.setOnClickListener {
                    // Toggles: tapping the chip that is already selected clears the selection, and
                    // tapping any other chip selects it.
                    selectedCategoryId = if (selectedCategoryId?.equals(cat.id) == true) null else cat.id
                    renderCats()
                }
                catGrid.addView(chip)
            }
        }

        btnClearCat.setOnClickListener {
            selectedCategoryId = null
            renderCats()
        }

        renderCats()

        // Fetches only when no top-level categories exist locally. Both lists and the column count
        // are then replaced from the response.
        if (categories.isEmpty()) {
            RetrofitClient.getInstance().getCategories().enqueue(object : Callback<CategoriesResponse> {
                override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        categories = body.categories.filter { it.parent_id == null }
                        allCategories = body.categories
                        columns = body.columns.coerceIn(1, 6)
                        // Skips redrawing if the activity is closing or gone, since the views
                        // belong to it.
                        if (!activity.isFinishing && !activity.isDestroyed) renderCats()
                    } else {
                        // On an error response or a network failure, only the loading text is
                        // hidden. The grid stays empty and no message is shown.
                        tvCatLoading.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                    tvCatLoading.visibility = View.GONE
                }
            })
        }

        val tvLocTitle = TextView(activity)
        tvLocTitle.text = activity.getString(R.string.pedit_loc_opt)
        tvLocTitle.textSize = 13.5f
        tvLocTitle.setTextColor(0xFF1F2937.toInt())
        tvLocTitle.setPadding(0, 18, 0, 6)
        box.addView(tvLocTitle)

        val locRow = LinearLayout(activity)
        locRow.orientation = LinearLayout.HORIZONTAL
        locRow.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Each location field takes an equal third of the row through weight 1 and width 0, starts
        // from the post's value (null becomes empty), and stays on one line.
        fun makeLocBox(hintText: String, value: String?): EditText = EditText(activity).apply {
            hint = hintText
            setText(value.orEmpty())
            textSize = 12.5f
            maxLines = 1
            setPadding(12, 12, 12, 12)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(4, 0, 4, 0)
            }
        }

        val etCountry = makeLocBox(activity.getString(R.string.composer_country_hint), post.country)
        val etCity = makeLocBox(activity.getString(R.string.composer_city_hint), post.city)
        val etDistrict = makeLocBox(activity.getString(R.string.composer_district_hint), post.district)

        locRow.addView(etCountry)
        locRow.addView(etCity)
        locRow.addView(etDistrict)
        box.addView(locRow)

        val tvWhoTitle = TextView(activity)
        tvWhoTitle.text = activity.getString(R.string.pedit_who_comment)
        tvWhoTitle.textSize = 13.5f
        tvWhoTitle.setTextColor(0xFF1F2937.toInt())
        tvWhoTitle.setPadding(0, 18, 0, 6)
        box.addView(tvWhoTitle)

        // Pairs each shown label with the value sent to the server. The list order is also the
        // spinner order, which the save handler relies on when it maps a position back to a value.
        val privacyItems = listOf(
            activity.getString(R.string.pedit_perm_everyone) to "everyone",
            activity.getString(R.string.pedit_perm_following) to "following",
            activity.getString(R.string.pedit_perm_mutual) to "mutual",
            activity.getString(R.string.pedit_perm_nobody) to "nobody"
        )

        val spPrivacy = Spinner(activity)
        spPrivacy.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            privacyItems.map { it.first }
        )
        // A missing privacy value counts as "everyone". An unknown one gives -1, which the next
        // line turns into position 0.
        val idx = privacyItems.indexOfFirst { it.second == (post.comment_privacy ?: "everyone") }
        spPrivacy.setSelection(idx.coerceAtLeast(0))
        box.addView(spPrivacy)

        // Shared posts never offer media removal, even if they carry URLs. Other posts qualify
        // when they have a non-blank image or video.
        val hasMedia = post.shared_post_id == null && (!post.image_url.isNullOrBlank() || !post.video_url.isNullOrBlank())
        if (hasMedia) {
            val mediaRow = LinearLayout(activity)
            mediaRow.orientation = LinearLayout.HORIZONTAL
            mediaRow.gravity = Gravity.CENTER_VERTICAL
            mediaRow.setPadding(14, 14, 14, 14)
            mediaRow.background = GradientDrawable().apply {
                setColor(0xFFF3F4F6.toInt())
                cornerRadius = 16f
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, 18, 0, 4)
            mediaRow.layoutParams = lp

            val tvMediaStatus = TextView(activity)
            // When a post has both, the video label wins.
            tvMediaStatus.text = if (!post.video_url.isNullOrBlank()) activity.getString(R.string.pedit_has_video) else activity.getString(R.string.pedit_has_image)
            tvMediaStatus.textSize = 12.5f
            tvMediaStatus.setTextColor(0xFF374151.toInt())
            tvMediaStatus.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            val btnToggleMedia = TextView(activity)
            btnToggleMedia.text = activity.getString(R.string.pedit_remove_media)
            btnToggleMedia.textSize = 12f
            btnToggleMedia.setTextColor(0xFFDC2626.toInt())
            btnToggleMedia.setPadding(12, 6, 12, 6)
            btnToggleMedia.setOnClickListener {
                // Only flips a flag and updates the labels. Nothing is sent until Save, and
                // pressing the button again undoes the removal.
                removeMedia = !removeMedia
                if (removeMedia) {
                    tvMediaStatus.text = activity.getString(R.string.pedit_media_will_remove)
                    tvMediaStatus.setTextColor(0xFFDC2626.toInt())
                    btnToggleMedia.text = activity.getString(R.string.pedit_undo_btn)
                    btnToggleMedia.setTextColor(0xFF2563EB.toInt())
                } else {
                    tvMediaStatus.text = if (!post.video_url.isNullOrBlank()) activity.getString(R.string.pedit_has_video) else activity.getString(R.string.pedit_has_image)
                    tvMediaStatus.setTextColor(0xFF374151.toInt())
                    btnToggleMedia.text = activity.getString(R.string.pedit_remove_media)
                    btnToggleMedia.setTextColor(0xFFDC2626.toInt())
                }
            }
            mediaRow.addView(tvMediaStatus)
            mediaRow.addView(btnToggleMedia)
            box.addView(mediaRow)
        }

        // The positive button gets a null listener here so the real handler can be attached after
        // showing. A validation failure then returns without the dialog closing on its own.
        val dlg = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.pedit_title))
            .setView(scroll)
            .setPositiveButton(activity.getString(R.string.common_save), null)
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .create()

        dlg.setOnShowListener {
            // getButton only returns the button once the dialog is shown, which is why this
            // handler is attached inside the show listener.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newContent = etContent.text.toString().trim()
                val finalHasMediaAfterEdit = hasMedia && !removeMedia
                // Empty text is allowed if the post keeps its media or is a shared post. For
                // example, removing the only image and clearing the text is rejected with a toast.
                if (newContent.isEmpty() && !finalHasMediaAfterEdit && post.shared_post_id == null) {
                    Toast.makeText(activity, activity.getString(R.string.pedit_empty_err), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Blank location fields become null, not "".
                val country = etCountry.text.toString().trim().takeIf { it.isNotEmpty() }
                val city = etCity.text.toString().trim().takeIf { it.isNotEmpty() }
                val district = etDistrict.text.toString().trim().takeIf { it.isNotEmpty() }
                // Falls back to "everyone" if the spinner position has no matching entry.
                val privacy = privacyItems.getOrNull(spPrivacy.selectedItemPosition)?.second ?: "everyone"
                // Null when no category is selected or its id is missing from allCategories.
                val chosenCategoryName = allCategories.firstOrNull { it.id == selectedCategoryId }?.name

                // Category and location are always sent with their update flags set, so clearing
                // them in the form clears them on the post. Media is only flagged for update when
                // removal was chosen, and the URLs are then sent as null.
                val req = EditPostRequest(
                    user_id = currentUserId,
                    content = newContent,
                    category_id = selectedCategoryId,
                    update_category = true,
                    image_url = if (removeMedia) null else post.image_url,
                    video_url = if (removeMedia) null else post.video_url,
                    update_media = removeMedia,
                    country = country,
                    city = city,
                    district = district,
                    update_location = true,
                    comment_privacy = privacy
                )

                val saveBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                // Disabled while the request runs so repeated taps don't send duplicate edits.
                // Both callbacks turn it back on.
                saveBtn.isEnabled = false
                RetrofitClient.getInstance().editPost(post.id, req).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        saveBtn.isEnabled = true
                        if (response.isSuccessful) {
                            Toast.makeText(activity, activity.getString(R.string.pedit_saved_ok), Toast.LENGTH_SHORT).show()
                            // Dismisses before handing the edited values to the caller. An
                            // unsuccessful response leaves the dialog open so the user can retry.
                            dlg.dismiss()
                            onSaved(
                                EditedPostResult(
                                    content = newContent,
                                    categoryId = selectedCategoryId,
                                    categoryName = chosenCategoryName,
                                    mediaRemoved = removeMedia,
                                    country = country,
                                    city = city,
                                    district = district,
                                    commentPrivacy = privacy
                                )
                            )
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.pedit_save_fail), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        saveBtn.isEnabled = true
                        // A missing exception message is passed as "" into the connection-error
                        // string.
                        Toast.makeText(activity, activity.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

        // Showing the dialog triggers the show listener above, which wires the Save button.
        dlg.show()
    }
}
