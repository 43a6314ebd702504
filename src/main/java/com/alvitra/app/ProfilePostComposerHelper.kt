/*
 * Builds the post composer dialog in code and keeps the picked media in fields that outlive each
 * listener. At most one of imageBytes and videoFile is set at a time, and a non-null dialog marks
 * the composer as open; late picker, category and transcoding results are dropped once it is
 * closed. The owning screen must start the flow with open and pass picker results to
 * handleActivityResult. Publishing runs publishPost, an optional upload, then createPost; every
 * branch ends by hiding the progress dialog. Progress dialogs are kept per activity by the two
 * top-level extension functions.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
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
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * The new-post dialog of the home feed and the profile: text, an optional photo or video, a
 * category and a location. A photo is scaled and compressed before upload; a video goes through
 * VideoTranscoder with the server's video limits. The media is uploaded first (ImageUploadCallback,
 * VideoUploadCallback), then the post is created. A text-only post that meets a server outage waits
 * in the offline queue and onQueued runs. The owning screen forwards its onActivityResult here, and
 * onPosted runs after a post is created.
 */
class ProfilePostComposerHelper(
    private val activity: AppCompatActivity,
    private val userId: Int,
    private val onQueued: () -> Unit = {},
    private val onPosted: () -> Unit
) {
    // Non-null only while a composer dialog exists; the dismiss listener sets it back to null.
    private var dialog: AlertDialog? = null
    // JPEG bytes already scaled and compressed by handlePickedImage; null means no image is
    // attached.
    private var imageBytes: ByteArray? = null
    // Transcoded MP4 owned by this helper; it is deleted whenever it is replaced, removed or the
    // dialog is dismissed, so no temp file is left behind.
    private var videoFile: File? = null
    // These three view references are set by open and nulled on dismiss, so refreshMedia changes
    // nothing while no dialog is showing.
    private var preview: ImageView? = null
    private var btnImage: TextView? = null
    private var btnVideo: TextView? = null

    // Each call builds a fresh view tree and dialog and overwrites the view fields; it returns at
    // once when GuestAuthHelper.requireAuth returns false.
    fun open() {
        if (!GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_post))) return
        val scroll = ScrollView(activity)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 16)
        }
        scroll.addView(box)

        val etContent = EditText(activity).apply {
            hint = activity.getString(R.string.composer_whats_on_mind)
            minLines = 3
            maxLines = 8
            gravity = Gravity.TOP or Gravity.START
        }
        box.addView(etContent)

        // This local shadows the field of the same name and is copied into it further down, once
        // all views exist.
        val preview = ImageView(activity).apply {
            adjustViewBounds = true
            maxHeight = 600
            visibility = View.GONE
        }
        box.addView(preview)

        val mediaRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 14, 0, 6) }
        // Local factory for the blue, text-only action buttons of the media row.
        fun actionText(text: String) = TextView(activity).apply {
            this.text = text
            textSize = 13f
            setTextColor(0xFF2563EB.toInt())
            setPadding(12, 10, 24, 10)
        }
        val btnImage = actionText(activity.getString(R.string.composer_add_image))
        val btnVideo = actionText(activity.getString(R.string.composer_add_video))
        val btnLocation = actionText(activity.getString(R.string.composer_location_btn))
        mediaRow.addView(btnImage)
        mediaRow.addView(btnVideo)
        mediaRow.addView(btnLocation)
        box.addView(mediaRow)

        // Category: a header row with the choice and a clear button, then the grid.
        val catRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 10, 0, 6) }
        val tvCatTitle = TextView(activity).apply {
            text = activity.getString(R.string.composer_category_btn)
            textSize = 13.5f
            setTextColor(0xFF1F2937.toInt())
            setPaddingRelative(0, 0, 16, 0)
        }
        val tvCatChosen = TextView(activity).apply {
            textSize = 13f
            setTextColor(0xFF374151.toInt())
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnClearCat = TextView(activity).apply {
            text = activity.getString(R.string.composer_clear_cat)
            textSize = 12f
            setTextColor(0xFFDC2626.toInt())
            setPadding(12, 6, 12, 6)
        }
        catRow.addView(tvCatTitle)
        catRow.addView(tvCatChosen)
        catRow.addView(btnClearCat)
        box.addView(catRow)
        val catGrid = GridLayout(activity)
        box.addView(catGrid)
        // A single mutable cell for the chosen category id, shared by the renderer, the clear
        // button and the publish handler; null means no category.
        val selectedCategory = Ref.ObjectRef<Int?>()
        // Gets the grid, the label for the choice, the clear button and the shared cell, and is
        // invoked as renderCats() whenever the grid must be redrawn.
        val renderCats = CategoryGridRenderer(catGrid, activity, tvCatChosen, btnClearCat, selectedCategory)
        btnClearCat.setOnClickListener {
            selectedCategory.element = null
            renderCats()
        }
        // The first draw uses whatever the companion holds from an earlier fetch, which may still
        // be the empty default list.
        renderCats()
        // Updates the shared companion cache for every later composer. A missing body or a network
        // failure leaves the old cache in place.
        RetrofitClient.instance.getCategories().enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                val body = response.body() ?: return
                categories = body.categories
                categoryColumns = body.columns
                // Redraws only while this composer is still open.
                if (dialog != null) renderCats()
            }
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {}
        })

        // Hidden until the location button toggles it; the three fields are still read on publish
        // even while the row is hidden.
        val locRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
        // Weight 1 with zero width splits the row into three equal fields.
        fun locBox(hintRes: Int) = EditText(activity).apply {
            hint = activity.getString(hintRes)
            textSize = 12.5f
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 0, 4, 0) }
        }
        val etCountry = locBox(R.string.composer_country_hint)
        val etCity = locBox(R.string.composer_city_hint)
        val etDistrict = locBox(R.string.composer_district_hint)
        locRow.addView(etCountry)
        locRow.addView(etCity)
        locRow.addView(etDistrict)
        box.addView(locRow)
        btnLocation.setOnClickListener { locRow.visibility = if (locRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE }

        // A picked image and a picked video exclude each other; tapping a set one removes it.
        btnImage.setOnClickListener {
            // Removing an image only clears the bytes. A pick goes through the activity, so its
            // result arrives through the owning screen's forwarding to handleActivityResult.
            if (imageBytes != null) {
                imageBytes = null
                refreshMedia()
            } else {
                activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, PICK_POST_IMAGE_REQUEST)
            }
        }
        btnVideo.setOnClickListener {
            if (videoFile != null) {
                // The file is deleted before the reference is dropped; otherwise it would stay on
                // disk.
                videoFile?.delete()
                videoFile = null
                refreshMedia()
            } else {
                activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { type = "video/*" }, PICK_POST_VIDEO_REQUEST)
            }
        }

        // Stored only now, so refreshMedia and the picker handlers can reach views created inside
        // this call.
        this.preview = preview
        this.btnImage = btnImage
        this.btnVideo = btnVideo

        // The positive button gets a null listener here and its real one in the show listener; an
        // AlertDialog button set through the builder dismisses the dialog on tap, whereas a
        // listener set on the shown button keeps it open when validation or publishing fails.
        val dlg = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.composer_new_post))
            .setView(scroll)
            .setPositiveButton(activity.getString(R.string.composer_publish), null)
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .create()
        // Runs on cancel and on the dismiss after a successful or queued post, and resets all
        // media state for the next open.
        dlg.setOnDismissListener {
            imageBytes = null
            videoFile?.delete()
            videoFile = null
            this.preview = null
            this.btnImage = null
            this.btnVideo = null
            dialog = null
        }
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val content = etContent.text.toString().trim()
                // A post needs trimmed text or media; an image or video alone is enough.
                if (content.isEmpty() && imageBytes == null && videoFile == null) {
                    Toast.makeText(activity, activity.getString(R.string.composer_empty_post), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Blank location fields become null, so the request carries no empty strings.
                publishPost(
                    content,
                    selectedCategory.element,
                    etCountry.text.toString().trim().takeIf { it.isNotEmpty() },
                    etCity.text.toString().trim().takeIf { it.isNotEmpty() },
                    etDistrict.text.toString().trim().takeIf { it.isNotEmpty() }
                )
            }
        }
        // Assigned before show, so the dialog counts as open as soon as it is visible.
        dialog = dlg
        dlg.show()
    }

    /** Takes the picker results this helper asked for; returns false for any other request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets the owning screen handle its other request codes.
        if (requestCode != PICK_POST_IMAGE_REQUEST && requestCode != PICK_POST_VIDEO_REQUEST) return false
        val uri = data?.data
        // A cancelled pick, a missing URI or a closed composer still counts as handled, so true is
        // returned without doing anything.
        if (resultCode != Activity.RESULT_OK || uri == null || dialog == null) return true
        if (requestCode == PICK_POST_IMAGE_REQUEST) handlePickedImage(uri) else handlePickedVideo(uri)
        return true
    }

    // Syncs the preview and both button labels with the current media state; the preview is
    // decoded again from the compressed bytes, so it shows what will be uploaded.
    private fun refreshMedia() {
        val bytes = imageBytes
        preview?.let { pv ->
            if (bytes != null) {
                pv.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                pv.visibility = View.VISIBLE
            } else {
                pv.setImageDrawable(null)
                pv.visibility = View.GONE
            }
        }
        btnImage?.text = activity.getString(if (bytes != null) R.string.composer_remove_image else R.string.composer_add_image)
        btnVideo?.text = activity.getString(if (videoFile != null) R.string.composer_remove_video else R.string.composer_add_video)
    }

    /** Scales the longer side to 1440 px at most and encodes JPEG, as the story composer does. */
    private fun handlePickedImage(uri: android.net.Uri) {
        // A null stream, an undecodable file or any exception ends as null and leads to the
        // failure toast.
        val bytes = try {
            val bmp = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            if (bmp == null) null else {
                // For example, 4000×3000 gives min(1440/4000, 1) = 0.36, so 1440×1080; 1000×800
                // gives min(1.44, 1) = 1 and is left unscaled.
                val scale = minOf(1440f / maxOf(bmp.width, bmp.height), 1f)
                val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
                // JPEG at quality 84.
                ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 84, it) }.toByteArray()
            }
        } catch (_: Exception) {
            null
        }
        if (bytes == null) {
            Toast.makeText(activity, activity.getString(R.string.composer_img_compress_fail), Toast.LENGTH_SHORT).show()
            return
        }
        // The cap is 5 × 1024 × 1024 = 5,242,880 bytes of compressed JPEG.
        if (bytes.size > MAX_IMAGE_MB * 1024 * 1024) {
            Toast.makeText(activity, activity.getString(R.string.composer_img_too_large), Toast.LENGTH_SHORT).show()
            return
        }
        // Taking an image drops any video, so the two stay mutually exclusive.
        imageBytes = bytes
        videoFile?.delete()
        videoFile = null
        refreshMedia()
    }

    /** Transcodes the picked video within the server's post video limits before it can be posted. */
    private fun handlePickedVideo(uri: android.net.Uri) {
        // The progress dialog covers both the settings request and the transcoding, and transcode
        // hides it.
        activity.showProgressDialog(activity.getString(R.string.composer_vid_compressing))
        RetrofitClient.instance.getVideoSettings().enqueue(object : Callback<VideoSettingsResponse> {
            override fun onResponse(call: Call<VideoSettingsResponse>, response: Response<VideoSettingsResponse>) {
                val s = response.body()
                // With no response body, the limits fall back to 60 seconds and 50 MB.
                transcode(uri, s?.max_video_duration ?: 60, s?.max_video_size_mb ?: 50)
            }
            // A network failure uses the same fallback limits.
            override fun onFailure(call: Call<VideoSettingsResponse>, t: Throwable) = transcode(uri, 60, 50)
        })
    }

    private fun transcode(uri: android.net.Uri, maxSec: Int, maxMb: Int) {
        // Tied to the activity's lifecycle scope, so the work stops when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            try {
                val outFile = VideoTranscoder.transcodeToUniversalMp4(activity, uri, maxSec, maxMb)
                activity.hideProgressDialog()
                // The composer may have been closed while the video was converted.
                if (dialog == null) { outFile.delete(); return@launch }
                // Any earlier transcoded file is deleted before it is replaced.
                videoFile?.delete()
                videoFile = outFile
                imageBytes = null
                refreshMedia()
            } catch (e: Exception) {
                activity.hideProgressDialog()
                // The transcoder's message is shown when it has one; otherwise the generic
                // unsupported-video text is shown.
                Toast.makeText(activity, e.message ?: activity.getString(R.string.composer_vid_unsupported), Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Uploads the picked media first, then creates the post with the returned URL. */
    private fun publishPost(content: String, categoryId: Int?, country: String?, city: String?, district: String?) {
        // Hidden again in the createPost callbacks, or by the upload callbacks when an upload
        // fails.
        activity.showProgressDialog(activity.getString(R.string.composer_publishing))
        // A snapshot of the media fields; since they exclude each other, at most one branch below
        // has media to upload.
        val image = imageBytes
        val video = videoFile
        when {
            image != null -> {
                // The multipart field is named "file" for both images and videos.
                val part = MultipartBody.Part.createFormData("file", "post.jpg", image.toRequestBody("image/jpeg".toMediaType()))
                // The callback gets a lambda that receives the uploaded image URL and only then
                // creates the post.
                RetrofitClient.instance.uploadPostImage(part).enqueue(ImageUploadCallback({ url ->
                    createPost(CreatePostRequest(userId, content, image_url = url, category_id = categoryId, country = country, city = city, district = district))
                }, activity))
            }
            video != null -> {
                // Streams the transcoded file and keeps its own file name.
                val part = MultipartBody.Part.createFormData("file", video.name, video.asRequestBody("video/mp4".toMediaType()))
                RetrofitClient.instance.uploadPostVideo(part).enqueue(VideoUploadCallback({ url ->
                    createPost(CreatePostRequest(userId, content, video_url = url, category_id = categoryId, country = country, city = city, district = district))
                }, activity))
            }
            else -> createPost(CreatePostRequest(userId, content, category_id = categoryId, country = country, city = city, district = district))
        }
    }

    private fun createPost(req: CreatePostRequest) {
        // Every branch of both callbacks hides the progress dialog first.
        RetrofitClient.instance.createPost(req).enqueue(object : Callback<CreatePostResponse> {
            override fun onResponse(call: Call<CreatePostResponse>, response: Response<CreatePostResponse>) {
                activity.hideProgressDialog()
                // On success, dismiss also triggers the dismiss listener, which clears the media
                // and deletes the video file.
                when {
                    response.isSuccessful -> {
                        Toast.makeText(activity, activity.getString(R.string.composer_published), Toast.LENGTH_SHORT).show()
                        dialog?.dismiss()
                        onPosted()
                    }
                    // Taken only when the status code means the server is unavailable and queueing
                    // succeeds; a post with media is refused by queuePostOffline and falls through
                    // to the error toast.
                    OfflineStore.isServerUnavailableCode(response.code()) && queuePostOffline(req) -> {}
                    else -> {
                        val fallback = activity.getString(R.string.composer_publish_fail)
                        // Shows the server's "detail" field; a missing or non-JSON error body
                        // gives the fallback text.
                        val msg = try { JSONObject(response.errorBody()?.string() ?: "").optString("detail", fallback) } catch (_: Exception) { fallback }
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<CreatePostResponse>, t: Throwable) {
                activity.hideProgressDialog()
                // A network failure queues text-only posts; otherwise a generic error is shown.
                if (OfflineStore.isNetworkOrServerDown(t) && queuePostOffline(req)) return
                Toast.makeText(activity, activity.getString(R.string.composer_publish_fail_err), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Queues a text-only post while the server is down; the replay sends its text. A post with
     * uploaded media is not queued (returns false).
     */
    private fun queuePostOffline(req: CreatePostRequest): Boolean {
        // A request carrying an image or video URL is refused, so the caller shows its error
        // instead.
        if (req.image_url != null || req.video_url != null) return false
        // Only the text goes to the queue; the category and location are not passed on.
        OfflineStore.enqueuePost(activity, userId, req.content)
        Toast.makeText(activity, activity.getString(R.string.composer_offline_queued), Toast.LENGTH_LONG).show()
        dialog?.dismiss()
        onQueued()
        return true
    }

    companion object {
        /**
         * Request codes the owning screen forwards; they must not clash with its own request
         * codes.
         */
        const val PICK_POST_IMAGE_REQUEST = 4101
        const val PICK_POST_VIDEO_REQUEST = 4102
        // The same cap the story composer applies to a compressed image by default.
        private const val MAX_IMAGE_MB = 5

        /** The top-level category grid (HomeActivity.renderCategoryGrid) shows what the server last sent. */
        internal var categories: List<CategoryItem> = emptyList()
        /**
         * Column count for the category grid; 3 until the server sends its own value.
         */
        internal var categoryColumns = 3
    }
}

/** The composer's progress dialog, one per screen; the upload callbacks hide it on failure. */
private val progressDialogs = WeakHashMap<AppCompatActivity, AlertDialog>()

/**
 * Any dialog already open for this activity is closed first, so each screen has at most one; it
 * cannot be cancelled by back or an outside tap.
 */
internal fun AppCompatActivity.showProgressDialog(message: String) {
    hideProgressDialog()
    progressDialogs[this] = AlertDialog.Builder(this).setMessage(message).setCancelable(false).show()
}

internal fun AppCompatActivity.hideProgressDialog() {
    // Does nothing when no dialog is registered for this activity.
    progressDialogs.remove(this)?.dismiss()
}
