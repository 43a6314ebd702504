/*
 * Shows one post image full screen in a zoomable view and lets the user save it, like the post, or
 * open the post's details. The image address and post id come from the launching intent and the
 * user id from shared preferences. With no image address it closes at once, and the like and
 * comment buttons appear only when both ids are known.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullScreenImageActivity : SelaBaseActivity() {

    /**
     * An empty string and -1 mean "not supplied"; onCreate tests these defaults to decide whether
     * to close or hide buttons.
     */
    private var imageUrl: String = ""
    private var postId: Int = -1
    private var currentUserId: Int = -1
    private lateinit var photoView: PhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)

        // شريط الأزرار أسفل الشاشة: مسافة ثابتة + إزاحة عن أشرطة النظام (أزرار التنقل)
        val barLayout = findViewById<View>(R.id.layoutBottomBar)
        // Runs whenever insets change, so the bottom padding follows the navigation bar height;
        // the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(barLayout) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(16, 12, 16, sys.bottom + 12)
            insets
        }

        imageUrl = intent.getStringExtra("IMAGE_URL") ?: ""
        postId = intent.getIntExtra("POST_ID", -1)

        val sharedPref = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getInt("USER_ID", -1)

        // Checked before any view setup; the early return leaves photoView uninitialized, which is
        // harmless because the activity is finishing.
        if (imageUrl.isEmpty()) {
            finish()
            return
        }

        photoView = findViewById(R.id.photoView)

        // Absolute URLs pass through unchanged; a server-relative path such as /media/a.jpg gets
        // the fixed base prefixed.
        val fullUrl = if (imageUrl.startsWith("http")) imageUrl else "https://api.example$imageUrl"

        Glide.with(this)
            .load(fullUrl)
            .into(photoView)

        findViewById<MaterialButton>(R.id.btnCloseImage).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnSaveImage).setOnClickListener { saveImage(fullUrl) }

        // Both ids are required: the like request sends the user id, and the details screen needs
        // the post id.
        if (postId != -1 && currentUserId != -1) {
            findViewById<MaterialButton>(R.id.btnLikeFull).setOnClickListener {
                toggleLike()
            }
            findViewById<MaterialButton>(R.id.btnCommentFull).setOnClickListener {
                val intent = Intent(this, PostDetailsActivity::class.java)
                intent.putExtra("POST_ID", postId)
                startActivity(intent)
            }
        } else {
            findViewById<MaterialButton>(R.id.btnLikeFull).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnCommentFull).visibility = View.GONE
        }
    }

    /**
     * Loads the same URL again through Glide as a bitmap instead of reading it from photoView.
     */
    private fun saveImage(url: String) {
        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The file goes into the app-specific external pictures directory as a JPEG at
                    // quality 100. The millisecond timestamp in the name keeps repeated saves from
                    // overwriting each other. Any write or compression error shows the failure
                    // toast instead of crashing.
                    try {
                        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sela_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(file).use { out ->
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        }
                        Toast.makeText(this@FullScreenImageActivity, getString(R.string.fs_saved_ok), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@FullScreenImageActivity, getString(R.string.fs_save_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                // Nothing to release, since the bitmap is used only inside onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Sends the current user and post to the like toggle endpoint. The success toast does not say
     * whether the post is now liked or unliked, because the response body is not read. Failures
     * are silent.
     */
    private fun toggleLike() {
        RetrofitClient.getInstance().toggleLike(postId, LikeRequest(currentUserId, postId)).enqueue(object : Callback<LikeResponse> {
            override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
            if (response.isSuccessful) Toast.makeText(this@FullScreenImageActivity, getString(R.string.fs_updated_ok), Toast.LENGTH_SHORT).show()
            }
            override fun onFailure(call: Call<LikeResponse>, t: Throwable) {}
        })
    }
}
