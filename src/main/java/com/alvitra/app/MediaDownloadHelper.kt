package com.alvitra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Copy a post's or message's text, save its image or video. Files go to the gallery (MediaStore
 * Pictures / Movies) from Android 10, before that to the app's own Pictures / Movies folder,
 * which needs no storage permission.
 */
object MediaDownloadHelper {

    private val main = Handler(Looper.getMainLooper())

    private fun toast(ctx: Context, resId: Int) {
        main.post { Toast.makeText(ctx, LocaleHelper.localizedContext(ctx).getString(resId), Toast.LENGTH_SHORT).show() }
    }

    fun copyText(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.md_clip_label), text))
        Toast.makeText(ctx, ctx.getString(R.string.md_copied), Toast.LENGTH_SHORT).show()
    }

    fun saveImage(ctx: Context, url: String?) {
        val appCtx = ctx.applicationContext
        val full = OfflineStore.resolveUrl(url)
        if (full.isEmpty()) { toast(appCtx, R.string.md_load_img_fail); return }
        Toast.makeText(ctx, ctx.getString(R.string.md_saving_img), Toast.LENGTH_SHORT).show()
        Glide.with(appCtx).asBitmap().load(full).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                Thread {
                    val ok = try {
                        writeMedia(appCtx, "sela_${System.currentTimeMillis()}.jpg", "image/jpeg", isVideo = false) { out ->
                            resource.compress(Bitmap.CompressFormat.JPEG, 95, out)
                        }
                    } catch (e: Exception) { false }
                    toast(appCtx, if (ok) R.string.md_saved_img else R.string.md_save_img_fail)
                }.start()
            }
            override fun onLoadFailed(errorDrawable: Drawable?) { toast(appCtx, R.string.md_load_img_fail) }
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /** Saves the video: the downloaded offline copy when there is one, else from the server. */
    fun downloadVideo(ctx: Context, url: String) {
        val appCtx = ctx.applicationContext
        Toast.makeText(ctx, ctx.getString(R.string.md_downloading_vid), Toast.LENGTH_SHORT).show()
        Thread {
            var conn: HttpURLConnection? = null
            val input: InputStream = try {
                val playable = OfflineStore.getPlayableVideoUri(appCtx, url)
                if (playable.scheme == "file") FileInputStream(File(playable.path!!))
                else {
                    conn = (URL(playable.toString()).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8000
                        readTimeout = 60000
                    }
                    if (conn!!.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn!!.responseCode}")
                    conn!!.inputStream
                }
            } catch (e: Exception) {
                conn?.disconnect()
                toast(appCtx, R.string.md_dl_vid_fail)
                return@Thread
            }
            val ok = try {
                input.use { src ->
                    writeMedia(appCtx, "sela_${System.currentTimeMillis()}.mp4", "video/mp4", isVideo = true) { out -> src.copyTo(out) }
                }
            } catch (e: Exception) { false } finally { conn?.disconnect() }
            toast(appCtx, if (ok) R.string.md_saved_vid else R.string.md_save_vid_fail)
        }.start()
    }

    /**
     * Writes one file through [write]; from Android 10 into MediaStore (hidden as pending until
     * complete, removed on failure), before that into the app's external files folder.
     */
    private fun writeMedia(ctx: Context, name: String, mime: String, isVideo: Boolean, write: (OutputStream) -> Unit): Boolean {
        val dirName = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val collection: Uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dirName)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val item = resolver.insert(collection, values) ?: return false
            return try {
                resolver.openOutputStream(item)?.use(write) ?: throw java.io.IOException("no stream")
                resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                true
            } catch (e: Exception) {
                resolver.delete(item, null, null)
                false
            }
        }
        val dir = ctx.getExternalFilesDir(dirName) ?: File(ctx.filesDir, dirName)
        dir.mkdirs()
        val file = File(dir, name)
        return try {
            file.outputStream().use(write)
            true
        } catch (e: Exception) {
            file.delete()
            false
        }
    }
}
