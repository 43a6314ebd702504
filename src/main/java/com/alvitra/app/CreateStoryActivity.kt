/*
 * Android screen that lets a signed-in user compose and publish a story as text on a colored
 * background, an image with a caption, or a video with a caption. onCreate binds the views, starts
 * an asynchronous fetch of server limits and opens in text mode. The mode string and the
 * picked-media fields are shared state: switchMode clears them, the pickers fill them and
 * publishStory reads them. Images are downsampled and compressed to JPEG in memory, while videos
 * are transcoded to a file inside a coroutine. Publishing uploads any media first, then creates
 * the story record with the returned URL, and one progress dialog covers both network calls.
 */
package com.alvitra.app

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateStoryActivity : SelaBaseActivity() {

    private lateinit var previewBox: FrameLayout
    private lateinit var tvTextPreview: TextView
    private lateinit var imgPreview: ImageView
    private lateinit var tvMediaPicked: TextView
    private lateinit var scrollColors: HorizontalScrollView
    private lateinit var layoutColors: LinearLayout
    private lateinit var btnPickMedia: MaterialButton
    private lateinit var etText: EditText
    private lateinit var tvLimits: TextView
    private lateinit var tvCounter: TextView
    private lateinit var btnModeText: MaterialButton
    private lateinit var btnModeImage: MaterialButton
    private lateinit var btnModeVideo: MaterialButton

    /**
     * Stays -1 when no id is stored; onCreate closes the screen for any value that is not
     * positive.
     */
    private var currentUserId = -1
    /**
     * Decides which preview is shown, what the pick button launches and which branch publishStory
     * takes.
     */
    private var mode = "text" // text | image | video
    /**
     * Sent with every story record, including image and video stories, but it only tints the
     * preview in text mode.
     */
    private var selectedBgColor = "#1573D4"
    /**
     * Compressed JPEG ready to upload. It stays null until a pick passes the size check and is
     * cleared on every mode switch.
     */
    private var pickedImageBytes: ByteArray? = null
    /**
     * Transcoded temporary output. It is deleted when replaced, on a mode switch, after a
     * successful publish and in onDestroy.
     */
    private var pickedVideoFile: File? = null
    /**
     * Holds the StorySettings defaults until loadLimits succeeds, so any check made before that,
     * or after a failed fetch, uses those defaults.
     */
    private var storyLimits = StorySettings()
    private var progressDlg: ProgressDialog? = null

    /**
     * Order here is the order of the dots. The first entry equals the initial selectedBgColor, so
     * it starts with the black ring.
     */
    private val bgColors = listOf("#1573D4", "#0F172A", "#7C3AED", "#059669", "#DC2626", "#D97706", "#DB2777", "#0284C7")

    // Image picker
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { compressPickedImage(it) } }

    // Video picker
    private val videoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { handlePickedVideo(it) } }

    /**
     * RetrofitClient.init must run before loadLimits calls getInstance. bindViews must come before
     * the other setup calls because they touch lateinit views, and switchMode runs last to set the
     * initial button colors and visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_story)
        RetrofitClient.init(applicationContext)

        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        // The return after finish stops setup from running on views that were never bound.
        if (currentUserId <= 0) { finish(); return }

        bindViews()
        buildColorDots()
        setupListeners()
        loadLimits()
        switchMode("text")
    }

    private fun bindViews() {
        previewBox = findViewById(R.id.storyPreviewContainer)
        tvTextPreview = findViewById(R.id.tvStoryTextPreview)
        imgPreview = findViewById(R.id.imgStoryPreview)
        tvMediaPicked = findViewById(R.id.tvStoryMediaPicked)
        scrollColors = findViewById(R.id.scrollStoryColors)
        layoutColors = findViewById(R.id.layoutStoryColors)
        btnPickMedia = findViewById(R.id.btnPickStoryMedia)
        etText = findViewById(R.id.etStoryText)
        tvLimits = findViewById(R.id.tvStoryLimitsInfo)
        tvCounter = findViewById(R.id.tvStoryCharCounter)
        btnModeText = findViewById(R.id.btnModeText)
        btnModeImage = findViewById(R.id.btnModeImage)
        btnModeVideo = findViewById(R.id.btnModeVideo)
    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.btnBackCreateStory).setOnClickListener { finish() }
        btnModeText.setOnClickListener { switchMode("text") }
        btnModeImage.setOnClickListener { switchMode("image") }
        btnModeVideo.setOnClickListener { switchMode("video") }
        // In text mode the button is hidden and the click does nothing.
        btnPickMedia.setOnClickListener {
            if (mode == "image") imagePicker.launch("image/*")
            else if (mode == "video") videoPicker.launch("video/*")
        }
        findViewById<MaterialButton>(R.id.btnPublishStoryNow).setOnClickListener { publishStory() }

        etText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Updates the counter on every edit, even in image or video mode, where the text is a
            // caption. Only text mode mirrors the text into the preview, and blank text shows the
            // placeholder.
            override fun afterTextChanged(s: Editable?) {
                val t = s?.toString() ?: ""
                tvCounter.text = "${t.length} / ${storyLimits.max_text_length}"
                if (mode == "text") tvTextPreview.text = if (t.isBlank()) getString(R.string.story_preview_placeholder) else t
            }
        })
    }

    /**
     * On a successful response this replaces the limits, caps input with a LengthFilter and
     * refreshes the counter and info line. Retrofit on Android delivers these callbacks on the
     * main thread, so the views are updated directly. A failed call or an error status is ignored,
     * which leaves the defaults in place and sets no filter.
     */
    private fun loadLimits() {
        RetrofitClient.getInstance().getStorySettings().enqueue(object : Callback<StorySettingsResponse> {
            override fun onResponse(c: Call<StorySettingsResponse>, r: Response<StorySettingsResponse>) {
                if (r.isSuccessful && r.body() != null) {
                    storyLimits = r.body()!!.settings
                    etText.filters = arrayOf(InputFilter.LengthFilter(storyLimits.max_text_length))
                    tvCounter.text = "${etText.text.length} / ${storyLimits.max_text_length}"
                    tvLimits.text = getString(R.string.story_limits_fmt, storyLimits.max_text_length, storyLimits.max_image_size_mb, storyLimits.max_video_duration_sec, storyLimits.max_video_size_mb)
                }
            }
            override fun onFailure(c: Call<StorySettingsResponse>, t: Throwable) {}
        })
    }

    /**
     * Dot sizes are given in dp and converted to pixels. For example, at density 2.0 each dot is
     * 68 px with a 16 px gap. The stroke width of 4 is raw pixels and does not scale with density.
     */
    private fun buildColorDots() {
        layoutColors.removeAllViews()
        val dp = resources.displayMetrics.density
        val size = (34 * dp).toInt()
        for (hex in bgColors) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginEnd = (8 * dp).toInt()
            dot.layoutParams = lp
            val bg = GradientDrawable()
            bg.shape = GradientDrawable.OVAL
            bg.setColor(Color.parseColor(hex))
            bg.setStroke(4, if (hex == selectedBgColor) Color.BLACK else Color.WHITE)
            dot.background = bg
            // Each click rebuilds the whole row so the black ring moves to the new selection.
            // Outside text mode the color is still recorded, but the preview stays dark.
            dot.setOnClickListener {
                selectedBgColor = hex
                if (mode == "text") previewBox.setBackgroundColor(Color.parseColor(hex))
                buildColorDots()
            }
            layoutColors.addView(dot)
        }
    }

    /**
     * Any pick is discarded even when newMode equals the current mode, so tapping the active mode
     * button drops a chosen image or deletes the transcoded video file. The typed text is kept
     * across switches.
     */
    private fun switchMode(newMode: String) {
        mode = newMode
        pickedImageBytes = null
        pickedVideoFile?.delete()
        pickedVideoFile = null

        val activeBg = Color.parseColor("#2563EB")
        val idleBg = Color.parseColor("#E2E8F0")
        btnModeText.setBackgroundColor(if (mode == "text") activeBg else idleBg)
        btnModeText.setTextColor(if (mode == "text") Color.WHITE else Color.BLACK)
        btnModeImage.setBackgroundColor(if (mode == "image") activeBg else idleBg)
        btnModeImage.setTextColor(if (mode == "image") Color.WHITE else Color.BLACK)
        btnModeVideo.setBackgroundColor(if (mode == "video") activeBg else idleBg)
        btnModeVideo.setTextColor(if (mode == "video") Color.WHITE else Color.BLACK)

        scrollColors.visibility = if (mode == "text") View.VISIBLE else View.GONE
        btnPickMedia.visibility = if (mode == "text") View.GONE else View.VISIBLE
        tvTextPreview.visibility = if (mode == "text") View.VISIBLE else View.GONE
        // The image preview stays hidden until a new pick passes compressPickedImage.
        imgPreview.visibility = View.GONE
        tvMediaPicked.visibility = if (mode == "text") View.GONE else View.VISIBLE

        if (mode == "text") {
            previewBox.setBackgroundColor(Color.parseColor(selectedBgColor))
            etText.hint = getString(R.string.story_text_hint)
        } else if (mode == "image") {
            previewBox.setBackgroundColor(Color.parseColor("#0F172A"))
            btnPickMedia.text = getString(R.string.story_pick_img_btn)
            tvMediaPicked.text = getString(R.string.story_no_img_picked)
            etText.hint = getString(R.string.story_img_caption_hint)
        } else {
            previewBox.setBackgroundColor(Color.parseColor("#0F172A"))
            btnPickMedia.text = getString(R.string.story_pick_vid_btn)
            tvMediaPicked.text = getString(R.string.story_no_vid_picked)
            etText.hint = getString(R.string.story_vid_caption_hint)
        }
    }

    /**
     * The image is read twice: the first pass decodes only the bounds, and the second decodes at a
     * power-of-two sample size. The sample keeps doubling while half the longer side, divided by
     * the current sample, is still at least 1440. For example, for 6000x4000, 3000 and 1500 pass
     * and 750 stops, so sample is 4 and the decode is about 1500x1000.
     */
    private fun compressPickedImage(uri: Uri) {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val probe = contentResolver.openInputStream(uri) ?: return
            BitmapFactory.decodeStream(probe, null, bounds)
            probe.close()
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1440) sample *= 2
            val stream = contentResolver.openInputStream(uri) ?: return
            val bmp = BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
            stream.close()
            // A null result, meaning the stream is not a decodable image, ends the pick with no
            // message.
            if (bmp == null) return

            val maxW = 1440
            // The scale is capped at 1, so small images are never enlarged. Continuing the
            // example, 1440/1500 = 0.96 scales 1500x1000 to 1440x960 before the JPEG step at
            // quality 84.
            val scale = minOf(maxW.toFloat() / maxOf(bmp.width, bmp.height), 1f)
            val out = if (scale < 1f) {
                val w = (bmp.width * scale).toInt()
                val h = (bmp.height * scale).toInt()
                Bitmap.createScaledBitmap(bmp, w, h, true)
            } else bmp

            val baos = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, 84, baos)
            val bytes = baos.toByteArray()

            // The limit is in MB and is compared as bytes. An oversized result only shows a toast,
            // so a previously accepted image stays selected.
            if (bytes.size > storyLimits.max_image_size_mb * 1024 * 1024) {
                Toast.makeText(this, getString(R.string.story_img_over_limit, storyLimits.max_image_size_mb), Toast.LENGTH_LONG).show()
                return
            }
            pickedImageBytes = bytes
            imgPreview.setImageBitmap(out)
            imgPreview.visibility = View.VISIBLE
            tvMediaPicked.visibility = View.GONE
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.story_img_read_err, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The dialog is shown before the coroutine starts. lifecycleScope cancels the work if the
     * activity is destroyed. The transcoder receives the current duration and size limits, and
     * both the success path and the error path hide the dialog.
     */
    private fun handlePickedVideo(uri: Uri) {
        showLoading(getString(R.string.composer_vid_compressing))
        lifecycleScope.launch {
            try {
                val outFile = VideoTranscoder.transcodeToUniversalMp4(
                    this@CreateStoryActivity,
                    uri,
                    storyLimits.max_video_duration_sec,
                    storyLimits.max_video_size_mb
                )
                hideLoading()
                // Deletes the previous transcoded file before keeping the new one, so only one
                // temporary file is held.
                pickedVideoFile?.delete()
                pickedVideoFile = outFile
                val mb = outFile.length() / (1024.0 * 1024.0)
                tvMediaPicked.visibility = View.VISIBLE
                // Locale.US keeps a dot as the decimal separator. For example, 5,767,168 bytes
                // shows as 5.5.
                tvMediaPicked.text = getString(R.string.story_vid_ready_mb, String.format(Locale.US, "%.1f", mb))
            } catch (e: Exception) {
                hideLoading()
                // Shows the exception's own message when there is one, otherwise the generic
                // conversion error.
                Toast.makeText(this@CreateStoryActivity, e.message ?: getString(R.string.story_vid_convert_err), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The trimmed text is checked against the limit in every mode because the LengthFilter exists
     * only after limits load. Text mode requires non-empty text, while image and video stories
     * accept an empty caption.
     */
    private fun publishStory() {
        val text = etText.text.toString().trim()
        if (text.length > storyLimits.max_text_length) {
            Toast.makeText(this, getString(R.string.story_text_over_limit, storyLimits.max_text_length), Toast.LENGTH_SHORT).show()
            return
        }

        if (mode == "text") {
            if (text.isEmpty()) {
                Toast.makeText(this, getString(R.string.story_enter_text_first), Toast.LENGTH_SHORT).show()
                return
            }
            showLoading(getString(R.string.story_publishing))
            submitStoryRecord("text", text, null)
        } else if (mode == "image") {
            val bytes = pickedImageBytes
            if (bytes == null) {
                Toast.makeText(this, getString(R.string.story_pick_img_first), Toast.LENGTH_SHORT).show()
                return
            }
            showLoading(getString(R.string.story_uploading_img))
            // Sends the in-memory JPEG as multipart part "file" with the fixed filename story.jpg.
            val body = bytes.toRequestBody("image/jpeg".toMediaType())
            val part = MultipartBody.Part.createFormData("file", "story.jpg", body)
            RetrofitClient.getInstance().uploadStoryImage(currentUserId, part).enqueue(object : Callback<UploadImageResponse> {
                override fun onResponse(c: Call<UploadImageResponse>, r: Response<UploadImageResponse>) {
                    if (r.isSuccessful && r.body() != null) {
                        // On upload success the dialog stays open through the record call, and
                        // submitStoryRecord hides it.
                        submitStoryRecord("image", text, r.body()!!.image_url)
                    } else {
                        hideLoading()
                        Toast.makeText(this@CreateStoryActivity, getString(R.string.composer_img_upload_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(c: Call<UploadImageResponse>, t: Throwable) {
                    hideLoading()
                    Toast.makeText(this@CreateStoryActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            val vf = pickedVideoFile
            if (vf == null) {
                Toast.makeText(this, getString(R.string.story_pick_vid_first), Toast.LENGTH_SHORT).show()
                return
            }
            showLoading(getString(R.string.story_uploading_vid))
            // The transcoded file is streamed as the request body under its own file name.
            val body = vf.asRequestBody("video/mp4".toMediaType())
            val part = MultipartBody.Part.createFormData("file", vf.name, body)
            RetrofitClient.getInstance().uploadStoryVideo(currentUserId, part).enqueue(object : Callback<UploadVideoResponse> {
                override fun onResponse(c: Call<UploadVideoResponse>, r: Response<UploadVideoResponse>) {
                    if (r.isSuccessful && r.body() != null) {
                        submitStoryRecord("video", text, r.body()!!.video_url)
                    } else {
                        hideLoading()
                        Toast.makeText(this@CreateStoryActivity, getString(R.string.composer_vid_upload_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(c: Call<UploadVideoResponse>, t: Throwable) {
                    hideLoading()
                    Toast.makeText(this@CreateStoryActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Sends the user id, type, text, media URL (null for text stories) and selectedBgColor. On
     * success it deletes the video file, returns RESULT_OK and closes. On an HTTP error the screen
     * stays open and shows the server's raw error body, or a fallback when there is none. A retry
     * uploads the media again before creating the record.
     */
    private fun submitStoryRecord(type: String, text: String, mediaUrl: String?) {
        RetrofitClient.getInstance().createStory(
            StoryCreateRequest(currentUserId, type, text, mediaUrl, selectedBgColor)
        ).enqueue(object : Callback<StoryCreateResponse> {
            override fun onResponse(c: Call<StoryCreateResponse>, r: Response<StoryCreateResponse>) {
                hideLoading()
                if (r.isSuccessful) {
                    Toast.makeText(this@CreateStoryActivity, getString(R.string.story_published_24h), Toast.LENGTH_SHORT).show()
                    pickedVideoFile?.delete()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // The error body is read once here, as plain text.
                    val errTxt = r.errorBody()?.string() ?: getString(R.string.story_publish_fail)
                    Toast.makeText(this@CreateStoryActivity, errTxt, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(c: Call<StoryCreateResponse>, t: Throwable) {
                hideLoading()
                Toast.makeText(this@CreateStoryActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Any existing dialog is dismissed first, so at most one is shown. It cannot be cancelled,
     * which blocks input until a callback hides it.
     */
    private fun showLoading(msg: String) {
        hideLoading()
        progressDlg = ProgressDialog(this).apply { setMessage(msg); setCancelable(false); show() }
    }
    private fun hideLoading() { progressDlg?.dismiss(); progressDlg = null }

    /**
     * Removes the temporary video if the user leaves without publishing, and dismisses any open
     * dialog before the window goes away.
     */
    override fun onDestroy() {
        pickedVideoFile?.delete()
        hideLoading()
        super.onDestroy()
    }
}
