package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * The new-post dialog: text, an optional photo or video, a category and a location. A photo is
 * scaled and compressed before upload; a video goes through VideoTranscoder with the server's
 * video limits. The media is uploaded first, then the post is created. A text-only post that
 * meets a server outage waits in the offline queue. Any screen can own one: it forwards its
 * onActivityResult here, and onPosted runs after a post is created.
 */
class ProfilePostComposerHelper(
    private val activity: AppCompatActivity,
    private val userId: Int,
    private val onPosted: () -> Unit
) {
    private var dialog: AlertDialog? = null
    private var imageBytes: ByteArray? = null
    private var videoFile: File? = null
    /** Shows the picked media and offers to remove it; rebuilt with each dialog. */
    private var renderMedia: () -> Unit = {}
    private var progress: AlertDialog? = null

    fun open() {
        if (!GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_post))) return
        clearMedia()
        var categories = emptyList<CategoryItem>()
        var columns = 3
        var selectedCategoryId: Int? = null

        val scroll = ScrollView(activity)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 16)
        }
        scroll.addView(box)

        val name = activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            .let { it.getString("DISPLAY_NAME", null) ?: it.getString("USERNAME", null) }
        val etContent = EditText(activity).apply {
            hint = if (name.isNullOrBlank()) activity.getString(R.string.composer_whats_on_mind)
            else activity.getString(R.string.composer_whats_on_mind_user, name)
            minLines = 3
            maxLines = 8
            gravity = Gravity.TOP or Gravity.START
            setPadding(24, 20, 24, 20)
            background = GradientDrawable().apply {
                setColor(0xFFF9FAFB.toInt()); setStroke(2, 0xFFD1D5DB.toInt()); cornerRadius = 18f
            }
        }
        box.addView(etContent)

        // ── Media ──
        val mediaRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 14, 0, 0) }
        val btnImage = actionChip(activity.getString(R.string.composer_add_image))
        val btnVideo = actionChip(activity.getString(R.string.composer_add_video))
        mediaRow.addView(btnImage); mediaRow.addView(btnVideo)
        box.addView(mediaRow)
        val tvMedia = TextView(activity).apply { textSize = 12.5f; setTextColor(0xFF374151.toInt()); setPadding(4, 10, 4, 0); visibility = View.GONE }
        val btnRemoveMedia = TextView(activity).apply { textSize = 12f; setTextColor(0xFFDC2626.toInt()); setPadding(4, 6, 4, 6); visibility = View.GONE }
        box.addView(tvMedia); box.addView(btnRemoveMedia)
        renderMedia = {
            val hasImage = imageBytes != null
            val video = videoFile
            tvMedia.visibility = if (hasImage || video != null) View.VISIBLE else View.GONE
            btnRemoveMedia.visibility = tvMedia.visibility
            tvMedia.text = when {
                video != null -> "${activity.getString(R.string.pedit_has_video)} (${String.format(Locale.US, "%.1f", video.length() / (1024.0 * 1024.0))} MB)"
                hasImage -> activity.getString(R.string.pedit_has_image)
                else -> ""
            }
            btnRemoveMedia.text = activity.getString(if (video != null) R.string.composer_remove_video else R.string.composer_remove_image)
        }
        btnRemoveMedia.setOnClickListener { clearMedia(); renderMedia() }
        btnImage.setOnClickListener {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_POST_IMAGE_REQUEST)
        }
        btnVideo.setOnClickListener {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_POST_VIDEO_REQUEST)
        }

        // ── Category and location, each behind its own button ──
        val optRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 10, 0, 0) }
        val btnCategory = actionChip(activity.getString(R.string.composer_category_btn))
        val btnLocation = actionChip(activity.getString(R.string.composer_location_btn))
        optRow.addView(btnCategory); optRow.addView(btnLocation)
        box.addView(optRow)

        val catBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val catHeader = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 12, 0, 6) }
        val tvCatTitle = TextView(activity).apply {
            text = activity.getString(R.string.composer_choose_cat_opt); textSize = 13.5f; setTextColor(0xFF1F2937.toInt())
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnClearCat = TextView(activity).apply {
            text = activity.getString(R.string.composer_clear_cat); textSize = 12f; setTextColor(0xFFDC2626.toInt()); setPadding(12, 6, 12, 6)
            visibility = View.GONE
        }
        catHeader.addView(tvCatTitle); catHeader.addView(btnClearCat)
        val catGrid = GridLayout(activity)
        catBox.addView(catHeader); catBox.addView(catGrid)
        box.addView(catBox)

        fun renderCats() {
            catGrid.removeAllViews()
            catGrid.columnCount = columns.coerceIn(1, 6)
            btnClearCat.visibility = if (selectedCategoryId != null) View.VISIBLE else View.GONE
            categories.forEach { cat ->
                val isSelected = selectedCategoryId == cat.id
                val icon = cat.icon?.trim().orEmpty()
                val chip = TextView(activity).apply {
                    text = if (icon.isNotEmpty()) SpannableString("$icon ${cat.name}").apply {
                        setSpan(RelativeSizeSpan(0.85f), 0, icon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else cat.name
                    textSize = 12.5f
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(12, 14, 12, 14)
                    setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFF1F2937.toInt())
                    background = GradientDrawable().apply {
                        setColor(if (isSelected) 0xFF2563EB.toInt() else 0xFFF3F4F6.toInt())
                        setStroke(2, if (isSelected) 0xFF2563EB.toInt() else 0xFFE5E7EB.toInt())
                        cornerRadius = 26f
                    }
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = 0
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        setMargins(5, 5, 5, 5)
                    }
                    setOnClickListener {
                        selectedCategoryId = if (selectedCategoryId == cat.id) null else cat.id
                        renderCats()
                    }
                }
                catGrid.addView(chip)
            }
        }
        btnClearCat.setOnClickListener { selectedCategoryId = null; renderCats() }
        btnCategory.setOnClickListener {
            catBox.visibility = if (catBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Categories are fetched the first time the grid opens.
            if (catBox.visibility == View.VISIBLE && categories.isEmpty()) {
                RetrofitClient.instance.getCategories().enqueue(object : Callback<CategoriesResponse> {
                    override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                        val body = response.body() ?: return
                        if (!response.isSuccessful) return
                        categories = body.categories.filter { it.parent_id == null }
                        columns = body.columns
                        if (!activity.isFinishing && !activity.isDestroyed) renderCats()
                    }
                    override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {}
                })
            }
        }

        val locRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 10, 0, 0); visibility = View.GONE }
        fun locBox(hintRes: Int) = EditText(activity).apply {
            hint = activity.getString(hintRes); textSize = 12.5f; maxLines = 1; setPadding(12, 12, 12, 12)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 0, 4, 0) }
        }
        val etCountry = locBox(R.string.composer_country_hint)
        val etCity = locBox(R.string.composer_city_hint)
        val etDistrict = locBox(R.string.composer_district_hint)
        locRow.addView(etCountry); locRow.addView(etCity); locRow.addView(etDistrict)
        box.addView(locRow)
        btnLocation.setOnClickListener { locRow.visibility = if (locRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE }

        val dlg = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.composer_new_post))
            .setView(scroll)
            .setPositiveButton(activity.getString(R.string.composer_publish), null)
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val content = etContent.text.toString().trim()
                if (content.isEmpty() && imageBytes == null && videoFile == null) {
                    Toast.makeText(activity, activity.getString(R.string.composer_empty_post), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                publish(
                    CreatePostRequest(
                        user_id = userId,
                        content = content,
                        category_id = selectedCategoryId,
                        country = etCountry.text.toString().trim().takeIf { it.isNotEmpty() },
                        city = etCity.text.toString().trim().takeIf { it.isNotEmpty() },
                        district = etDistrict.text.toString().trim().takeIf { it.isNotEmpty() }
                    )
                )
            }
        }
        dlg.setOnDismissListener { if (dialog === dlg) { dialog = null; clearMedia() } }
        dialog = dlg
        dlg.show()
    }

    /** Takes the picker results this helper asked for; returns false for any other request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_POST_IMAGE_REQUEST && requestCode != PICK_POST_VIDEO_REQUEST) return false
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null || dialog == null) return true
        if (requestCode == PICK_POST_IMAGE_REQUEST) {
            val bytes = compressImage(uri) ?: return true
            if (bytes.size > MAX_IMAGE_BYTES) {
                Toast.makeText(activity, activity.getString(R.string.composer_img_too_large), Toast.LENGTH_SHORT).show()
                return true
            }
            clearMedia()
            imageBytes = bytes
            renderMedia()
        } else {
            pickVideo(uri)
        }
        return true
    }

    private fun pickVideo(uri: android.net.Uri) {
        showProgress(activity.getString(R.string.composer_vid_compressing))
        // The server's post video limits; when they can't be read, the story limits stand in.
        RetrofitClient.instance.getVideoSettings().enqueue(object : Callback<VideoSettingsResponse> {
            override fun onResponse(call: Call<VideoSettingsResponse>, response: Response<VideoSettingsResponse>) {
                val s = response.body()?.takeIf { response.isSuccessful && it.max_video_duration > 0 && it.max_video_size_mb > 0 }
                transcode(uri, s?.max_video_duration ?: StorySettings().max_video_duration_sec, s?.max_video_size_mb ?: StorySettings().max_video_size_mb)
            }
            override fun onFailure(call: Call<VideoSettingsResponse>, t: Throwable) {
                transcode(uri, StorySettings().max_video_duration_sec, StorySettings().max_video_size_mb)
            }
        })
    }

    private fun transcode(uri: android.net.Uri, maxSec: Int, maxMb: Int) {
        activity.lifecycleScope.launch {
            try {
                val file = VideoTranscoder.transcodeToUniversalMp4(activity, uri, maxSec, maxMb)
                hideProgress()
                if (dialog == null) { file.delete(); return@launch }
                clearMedia()
                videoFile = file
                renderMedia()
            } catch (e: Exception) {
                hideProgress()
                Toast.makeText(activity, e.message ?: activity.getString(R.string.composer_vid_unsupported), Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Longest side at most 1600 px, JPEG quality 85; null (with a toast) when it can't be read. */
    private fun compressImage(uri: android.net.Uri): ByteArray? = try {
        val bmp = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException()
        val scale = minOf(1f, 1600f / maxOf(bmp.width, bmp.height))
        val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true) else bmp
        ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    } catch (e: Exception) {
        Toast.makeText(activity, activity.getString(R.string.composer_img_compress_fail), Toast.LENGTH_SHORT).show()
        null
    }

    private fun publish(base: CreatePostRequest) {
        val bytes = imageBytes
        val video = videoFile
        showProgress(activity.getString(R.string.composer_publishing))
        when {
            bytes != null -> {
                val part = MultipartBody.Part.createFormData("file", "post.jpg", bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size))
                RetrofitClient.instance.uploadPostImage(part).enqueue(object : Callback<UploadImageResponse> {
                    override fun onResponse(call: Call<UploadImageResponse>, response: Response<UploadImageResponse>) {
                        val url = response.body()?.image_url
                        if (response.isSuccessful && url != null) createPost(base.copy(image_url = url))
                        else uploadFailed(activity.getString(R.string.composer_img_upload_fail))
                    }
                    override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                        uploadFailed(activity.getString(R.string.common_error_msg, t.message ?: ""))
                    }
                })
            }
            video != null -> {
                val part = MultipartBody.Part.createFormData("file", video.name, video.asRequestBody("video/mp4".toMediaType()))
                RetrofitClient.instance.uploadPostVideo(part).enqueue(object : Callback<UploadVideoResponse> {
                    override fun onResponse(call: Call<UploadVideoResponse>, response: Response<UploadVideoResponse>) {
                        val url = response.body()?.video_url
                        if (response.isSuccessful && url != null) createPost(base.copy(video_url = url))
                        else uploadFailed(activity.getString(R.string.composer_vid_upload_fail))
                    }
                    override fun onFailure(call: Call<UploadVideoResponse>, t: Throwable) {
                        uploadFailed(activity.getString(R.string.common_error_msg, t.message ?: ""))
                    }
                })
            }
            else -> createPost(base)
        }
    }

    private fun uploadFailed(msg: String) {
        hideProgress()
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun createPost(req: CreatePostRequest) {
        val textOnly = req.image_url == null && req.video_url == null
        RetrofitClient.instance.createPost(req).enqueue(object : Callback<CreatePostResponse> {
            override fun onResponse(call: Call<CreatePostResponse>, response: Response<CreatePostResponse>) {
                hideProgress()
                when {
                    response.isSuccessful -> posted(activity.getString(R.string.composer_published))
                    textOnly && OfflineStore.isServerUnavailableCode(response.code()) -> queue(req)
                    else -> {
                        val err = response.errorBody()?.string().orEmpty()
                        val msg = try { org.json.JSONObject(err).optString("detail", activity.getString(R.string.composer_publish_fail_err)) }
                        catch (_: Exception) { activity.getString(R.string.composer_publish_fail_err) }
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
            override fun onFailure(call: Call<CreatePostResponse>, t: Throwable) {
                hideProgress()
                if (textOnly && OfflineStore.isNetworkOrServerDown(t)) queue(req)
                else Toast.makeText(activity, activity.getString(R.string.composer_publish_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** The offline queue replays a post from its text alone, the way SyncPendingActions sends it. */
    private fun queue(req: CreatePostRequest) {
        OfflineStore.enqueuePost(activity, req.user_id, req.content)
        dialog?.dismiss()
        Toast.makeText(activity, activity.getString(R.string.composer_offline_queued), Toast.LENGTH_LONG).show()
    }

    private fun posted(msg: String) {
        dialog?.dismiss()
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        onPosted()
    }

    private fun clearMedia() {
        imageBytes = null
        videoFile?.delete()
        videoFile = null
    }

    private fun showProgress(text: String) {
        hideProgress()
        progress = AlertDialog.Builder(activity).setMessage(text).setCancelable(false).show()
    }

    private fun hideProgress() {
        progress?.dismiss()
        progress = null
    }

    private fun actionChip(label: String) = TextView(activity).apply {
        text = label
        textSize = 13f
        setTextColor(0xFF2563EB.toInt())
        setPadding(24, 12, 24, 12)
        background = GradientDrawable().apply { setColor(0xFFEFF6FF.toInt()); cornerRadius = 24f }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 12 }
    }

    companion object {
        const val PICK_POST_IMAGE_REQUEST = 4101
        const val PICK_POST_VIDEO_REQUEST = 4102
        /** A photo still larger than this after compression is refused. */
        private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    }
}
