/*
 * Turns a picked image into a resized JPEG and uploads it as the user's avatar or cover, and
 * deletes either one after the user confirms. The upload paths decode on a new worker thread, send
 * the bytes as a multipart part named "file" through RetrofitClient, then save the returned URL in
 * the "SelaPrefs" preferences before calling onSuccess. The delete paths show a dialog and clear
 * the saved URL only on a successful response. Every encoder follows the same order: read bounds,
 * decode with a power-of-two sample size, apply the EXIF orientation, draw onto a white ARGB_8888
 * frame, and compress.
 */
package com.alvitra.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlin.math.min
import kotlin.math.roundToInt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared avatar / cover upload + delete logic.
 *
 * Avatar ที่อัปโหลดไป backend:
 * - JPEG พื้นขาว ด้านยาวไม่เกิน 512 พิกเซล (คงสัดส่วนเดิม ไม่ตัดขอบ)
 * - หมุนตาม EXIF ก่อนย่อ
 */
object AvatarUploadHelper {

    fun upload(
        activity: AppCompatActivity,
        userId: Int,
        uri: Uri,
        onSuccess: (imageUrl: String) -> Unit
    ) {
        // A non-positive id returns at once: no toast, no thread and no onSuccess.
        if (userId <= 0) return
        Toast.makeText(activity, activity.getString(R.string.av_preparing), Toast.LENGTH_SHORT).show()

        // Decoding and scaling run off the calling thread; enqueue below is asynchronous, so the
        // thread ends as soon as the request is queued.
        Thread {
            // Any exception, including FileNotFoundException from a missing URI, becomes null here
            // and is reported as a read error.
            val jpegBytes = try {
                encodeStandardAvatarJpeg(activity, uri, STANDARD_EDGE_PX, JPEG_QUALITY)
            } catch (_: Exception) {
                null
            }

            if (jpegBytes == null || jpegBytes.isEmpty()) {
                // The worker thread cannot show a Toast itself, so the message is posted to the UI
                // thread and dropped if the activity is already finishing or destroyed.
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, activity.getString(R.string.av_read_err), Toast.LENGTH_SHORT).show()
                    }
                }
                return@Thread
            }

            val requestBody = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            // The server receives the JPEG as form field "file" with file name "avatar.jpg".
            val multipartFile = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)

            RetrofitClient.getInstance().uploadAvatar(userId, multipartFile)
                .enqueue(object : Callback<UploadAvatarResponse> {
                    override fun onResponse(
                        call: Call<UploadAvatarResponse>,
                        response: Response<UploadAvatarResponse>
                    ) {
                        // If the activity is gone, the response is ignored entirely, so the
                        // preference is not updated and onSuccess is not called.
                        if (activity.isFinishing || activity.isDestroyed) return
                        if (response.isSuccessful && response.body() != null) {
                            val newImageUrl = response.body()!!.image_url
                            // The URL is written before onSuccess runs, so code inside the
                            // callback that reads PROFILE_IMAGE_URL already sees the new value.
                            activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                                .edit().putString("PROFILE_IMAGE_URL", newImageUrl).apply()
                            Toast.makeText(activity, activity.getString(R.string.av_updated_ok), Toast.LENGTH_SHORT).show()
                            onSuccess(newImageUrl)
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.av_upload_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<UploadAvatarResponse>, t: Throwable) {
                        if (!activity.isFinishing && !activity.isDestroyed)
                            // A Throwable with no message formats an empty string into the generic
                            // error text.
                            Toast.makeText(activity, activity.getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
        }.start()
    }

    fun delete(
        activity: AppCompatActivity,
        userId: Int,
        onSuccess: () -> Unit
    ) {
        if (userId <= 0) return

        // The network call only starts from the positive button; the negative button has a null
        // listener and just dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.av_del_title))
            .setMessage(activity.getString(R.string.av_del_msg))
            .setPositiveButton(activity.getString(R.string.common_delete)) { _, _ ->
                RetrofitClient.getInstance().deleteAvatar(userId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (activity.isFinishing || activity.isDestroyed) return
                            // Only the HTTP status is checked; the BaseResponse body is not read.
                            if (response.isSuccessful) {
                                // Removing the key, rather than storing an empty string, leaves
                                // later readers with their own default value.
                                activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                                    .edit().remove("PROFILE_IMAGE_URL").apply()
                                Toast.makeText(activity, activity.getString(R.string.av_deleted_ok), Toast.LENGTH_SHORT).show()
                                onSuccess()
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.av_del_fail), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            if (!activity.isFinishing && !activity.isDestroyed)
                                Toast.makeText(activity, activity.getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .show()
    }

    fun uploadCover(
        activity: AppCompatActivity,
        userId: Int,
        uri: Uri,
        onSuccess: (imageUrl: String) -> Unit
    ) {
        // Same flow as upload, but with the cover encoder, the "cover.jpg" file name, the
        // uploadCover endpoint and the COVER_IMAGE_URL key.
        if (userId <= 0) return
        Toast.makeText(activity, activity.getString(R.string.av_cov_preparing), Toast.LENGTH_SHORT).show()

        Thread {
            val jpegBytes = try {
                // Covers are framed at 1200 px wide; 560 px is the height only for the letterboxed
                // branch of the encoder.
                encodeStandardCoverJpeg(
                    activity,
                    uri,
                    targetW = COVER_TARGET_W,
                    targetH = COVER_TARGET_H,
                    quality = JPEG_QUALITY
                )
            } catch (_: Exception) {
                null
            }

            if (jpegBytes == null || jpegBytes.isEmpty()) {
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, activity.getString(R.string.av_read_err), Toast.LENGTH_SHORT).show()
                    }
                }
                return@Thread
            }

            val requestBody = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val multipartFile = MultipartBody.Part.createFormData("file", "cover.jpg", requestBody)

            RetrofitClient.getInstance().uploadCover(userId, multipartFile)
                .enqueue(object : Callback<UploadAvatarResponse> {
                    override fun onResponse(
                        call: Call<UploadAvatarResponse>,
                        response: Response<UploadAvatarResponse>
                    ) {
                        if (activity.isFinishing || activity.isDestroyed) return
                        if (response.isSuccessful && response.body() != null) {
                            val newImageUrl = response.body()!!.image_url
                            activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                                .edit().putString("COVER_IMAGE_URL", newImageUrl).apply()
                            Toast.makeText(activity, activity.getString(R.string.av_cov_updated_ok), Toast.LENGTH_SHORT).show()
                            onSuccess(newImageUrl)
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.av_cov_upload_fail), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<UploadAvatarResponse>, t: Throwable) {
                        if (!activity.isFinishing && !activity.isDestroyed)
                            Toast.makeText(activity, activity.getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
        }.start()
    }

    /**
     * Mirrors delete, but for the cover image and the COVER_IMAGE_URL key.
     */
    fun deleteCover(
        activity: AppCompatActivity,
        userId: Int,
        onSuccess: () -> Unit
    ) {
        if (userId <= 0) return

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.av_cov_del_title))
            .setMessage(activity.getString(R.string.av_cov_del_msg))
            .setPositiveButton(activity.getString(R.string.common_delete)) { _, _ ->
                RetrofitClient.getInstance().deleteCover(userId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (activity.isFinishing || activity.isDestroyed) return
                            if (response.isSuccessful) {
                                activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                                    .edit().remove("COVER_IMAGE_URL").apply()
                                Toast.makeText(activity, activity.getString(R.string.av_cov_deleted_ok), Toast.LENGTH_SHORT).show()
                                onSuccess()
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.av_cov_del_fail), Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            if (!activity.isFinishing && !activity.isDestroyed)
                                Toast.makeText(activity, activity.getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * เฟรม targetW×targetH: ภาพที่ใกล้ 16:9 ยืดเต็มเฟรม
     * ภาพสัดส่วนอื่น fit ให้เห็นครบบนพื้นหลังเบลอจากภาพเดียวกัน
     */
    @Throws(FileNotFoundException::class)
    fun encodeStandardPostJpeg(
        context: Context,
        uri: Uri,
        targetW: Int = 1600,
        targetH: Int = 900,
        quality: Int = 88
    ): ByteArray? {
        val cr = context.contentResolver
        // With inJustDecodeBounds, decodeStream fills only outWidth and outHeight and allocates no
        // pixels.
        val bounds = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
        // A null stream or an undecodable file leaves the bounds non-positive, which ends the
        // method with null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var inSample = 1
        val maxDecode = targetW * 2
        // The sample size doubles until both sides fit within 2 × targetW. Example: 4000×3000 with
        // targetW 1600 gives a limit of 3200, so inSample becomes 2 and decoding yields 2000×1500.
        while (bounds.outWidth / inSample > maxDecode || bounds.outHeight / inSample > maxDecode) {
            inSample *= 2
        }
        val opts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = inSample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A new stream is opened because the bounds pass consumed the first one; a null stream or
        // a failed decode returns null.
        var decoded = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // EXIF is read from a third stream, and any failure falls back to normal orientation
        // instead of failing the encode.
        val orientation = try {
            cr.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            ) } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val oriented = applyExifOrientation(decoded, orientation)
        // applyExifOrientation returns the same bitmap when there is nothing to apply, so the
        // source is recycled only when a new rotated copy replaced it.
        if (oriented != decoded) {
            decoded.recycle()
            decoded = oriented
        }
        // The sides are clamped to at least 1 so the ratio and the scale divisions below can never
        // divide by zero.
        val sw = decoded.width.coerceAtLeast(1)
        val sh = decoded.height.coerceAtLeast(1)
        val srcRatio = sw.toFloat() / sh
        val ratioPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val final = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(final)
        canvas.drawColor(Color.WHITE)

        // The 1.7–1.85 band brackets 16:9 (1.778). Such images are stretched to the exact frame,
        // with only slight distortion; for example, 1920×1080 fills 1600×900 directly.
        if (srcRatio in 1.7f..1.85f) {
            canvas.drawBitmap(decoded, null, Rect(0, 0, targetW, targetH), ratioPaint)
        } else {
            // พื้นหลังเบลอจากภาพเดิม (blur-fill)
            val tiny = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888)
            val tinyCanvas = Canvas(tiny)
            tinyCanvas.drawColor(Color.WHITE)
            // The larger scale makes the image cover the whole 48×27 tile, centred and cropped.
            // Example: a 1000×1000 source scales by 0.048 to 48×48, so the top offset is (27 −
            // 48)/2 = −10.5, rounded to −10, and the overflow is clipped.
            val coverScale = maxOf(48f / sw, 27f / sh)
            val bgW = sw * coverScale
            val bgH = sh * coverScale
            val bgLeft = ((48f - bgW) / 2f).roundToInt()
            val bgTop = ((27f - bgH) / 2f).roundToInt()
            tinyCanvas.drawBitmap(
                decoded,
                null,
                Rect(bgLeft, bgTop, bgLeft + bgW.roundToInt(), bgTop + bgH.roundToInt()),
                ratioPaint
            )
            // Enlarging the 48×27 tile to the full frame with bitmap filtering smears it into a
            // blurred background that has the source's colours.
            canvas.drawBitmap(tiny, null, Rect(0, 0, targetW, targetH), ratioPaint)
            tiny.recycle()

            // ภาพหลักไม่เบียด: fit ให้เห็นครบ
            val fitScale = min(targetW.toFloat() / sw, targetH.toFloat() / sh)
            // Fit scaling uses the smaller ratio so the whole image stays visible. Example:
            // 1000×1000 into 1600×900 uses min(1.6, 0.9) = 0.9, giving 900×900 at left 350 and top
            // 0, with blur showing at the sides.
            val dw = maxOf(1, (sw * fitScale).roundToInt())
            val dh = maxOf(1, (sh * fitScale).roundToInt())
            val dl = (targetW - dw) / 2
            val dt = (targetH - dh) / 2
            canvas.drawBitmap(decoded, null, Rect(dl, dt, dl + dw, dt + dh), ratioPaint)
        }
        // The decoded source is no longer needed once it has been drawn into the frame; only the
        // frame is compressed.
        decoded.recycle()

        val out = ByteArrayOutputStream()
        final.compress(Bitmap.CompressFormat.JPEG, quality, out)
        final.recycle()
        return out.toByteArray()
    }

    @Throws(FileNotFoundException::class)
    private fun encodeStandardCoverJpeg(
        context: Context,
        uri: Uri,
        targetW: Int,
        targetH: Int,
        quality: Int
    ): ByteArray? {
        val cr = context.contentResolver
        val bounds = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var inSample = 1
        // As with posts, both decode limits come from the width: 2400 px for a 1200-wide cover.
        val maxDecode = targetW * 2
        while (bounds.outWidth / inSample > maxDecode || bounds.outHeight / inSample > maxDecode) {
            inSample *= 2
        }
        val opts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = inSample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var decoded = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val orientation = try {
            cr.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            ) } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val oriented = applyExifOrientation(decoded, orientation)
        if (oriented != decoded) {
            decoded.recycle()
            decoded = oriented
        }
        val sw = decoded.width.coerceAtLeast(1)
        val sh = decoded.height.coerceAtLeast(1)
        val srcRatio = sw.toFloat() / sh
        val ratioPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val final: Bitmap
        // Images from 3:2 up to 3.2:1 keep their own shape instead of being letterboxed. The width
        // is fixed at targetW and the height is targetW / ratio, clamped to 360..760. Examples:
        // 16:9 gives 675, 3:1 gives 400, and 1.5 gives 800, which is clamped to 760 and squashes
        // the image slightly.
        if (srcRatio in 1.5f..3.2f) {
            // กว้างเต็ม targetW / ความสูงตามสัดส่วนต้นฉบับ (จำกัดช่วง 360..760)
            val outH = (targetW / srcRatio).roundToInt().coerceIn(360, 760)
            final = Bitmap.createBitmap(targetW, outH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(final)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(decoded, null, Rect(0, 0, targetW, outH), ratioPaint)
        } else {
            // ภาพสัดส่วนผิดปกติ: พื้นหลังเบลอจากภาพเดิม แล้ว fit ภาพหลักให้เห็นครบ
            final = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(final)
            canvas.drawColor(Color.WHITE)
            // Unlike the post encoder, the tile is a plain 48×24 resize that ignores the aspect
            // ratio; it serves only as blurred background colour.
            val tiny = Bitmap.createScaledBitmap(decoded, 48, 24, true)
            canvas.drawBitmap(tiny, null, Rect(0, 0, targetW, targetH), ratioPaint)
            tiny.recycle()
            // Example: a 1000×1500 portrait in 1200×560 uses min(1.2, 0.373) ≈ 0.373, giving
            // 373×560 centred at left 413.
            val fitScale = minOf(targetW.toFloat() / sw, targetH.toFloat() / sh)
            val dw = maxOf(1, (sw * fitScale).roundToInt())
            val dh = maxOf(1, (sh * fitScale).roundToInt())
            val dl = (targetW - dw) / 2
            val dt = (targetH - dh) / 2
            canvas.drawBitmap(decoded, null, Rect(dl, dt, dl + dw, dt + dh), ratioPaint)
        }
        decoded.recycle()

        val out = ByteArrayOutputStream()
        final.compress(Bitmap.CompressFormat.JPEG, quality, out)
        final.recycle()
        return out.toByteArray()
    }

    /**
     * ย่อภาพให้ด้านยาวไม่เกิน maxDim (คงสัดส่วน ไม่ตัดขอบ) แล้ววางบนพื้นขาว
     */
    @Throws(FileNotFoundException::class)
    private fun encodeStandardAvatarJpeg(
        context: Context,
        uri: Uri,
        maxDim: Int,
        quality: Int
    ): ByteArray? {
        val cr = context.contentResolver
        val bounds = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        var inSample = 1
        // The decode limit is twice the final edge: 1024 px for the 512 px avatar. Example:
        // 4032×3024 needs inSample 4 and decodes to 1008×756.
        val decodeDim = maxDim * 2
        while (bounds.outWidth / inSample > decodeDim || bounds.outHeight / inSample > decodeDim) {
            inSample *= 2
        }
        val opts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = inSample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var decoded = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null

        val orientation = try {
            cr.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val oriented = applyExifOrientation(decoded, orientation)
        // Identity comparison: the source is recycled only when applyExifOrientation produced a
        // different bitmap object.
        if (oriented !== decoded) {
            decoded.recycle()
            decoded = oriented
        }

        val w = decoded.width
        val h = decoded.height
        val edge = maxOf(w, h)
        // Only the longer side is scaled down to maxDim, and the other side keeps the proportion
        // with a minimum of 1. Example: 1008×756 becomes 512×384. Images already within maxDim
        // keep their size and are never enlarged.
        val (tw, th) = if (edge > maxDim) {
            if (w >= h) {
                maxDim to (h.toFloat() * maxDim / w).roundToInt().coerceAtLeast(1)
            } else {
                (w.toFloat() * maxDim / h).roundToInt().coerceAtLeast(1) to maxDim
            }
        } else {
            w to h
        }
        // createScaledBitmap can hand back the same object, so the source is recycled only when a
        // distinct scaled copy exists.
        val scaled = if (tw != w || th != h) {
            val s = Bitmap.createScaledBitmap(decoded, tw, th, true)
            if (s !== decoded) {
                decoded.recycle()
            }
            s
        } else {
            decoded
        }

        // The image is drawn onto a white canvas because JPEG has no alpha channel, so transparent
        // source pixels come out white.
        val out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawColor(Color.WHITE)
            drawBitmap(scaled, 0f, 0f, null)
        }
        // The scaled bitmap's pixels now live in out, so it can be released before compression.
        if (scaled !== out) {
            scaled.recycle()
        }

        val bos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, quality, bos)
        out.recycle()
        return bos.toByteArray()
    }

    /**
     * Builds a matrix for the EXIF orientation tag and returns a transformed copy. Positive angles
     * turn clockwise in Android's y-down coordinates, and the flipped variants add a horizontal
     * mirror after the rotation. The 90° cases swap width and height. For normal or unknown tags
     * it returns src itself, which callers detect by comparison before recycling.
     */
    private fun applyExifOrientation(src: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.setRotate(180f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.setRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.setRotate(-90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            else -> return src
        }
        // The transformed copy is built with filtering on, so rotated pixels are smoothed.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    /** ด้านยาวสุดของอวาตาร์ (พิกเซล) */
    private const val STANDARD_EDGE_PX = 512

    /** JPEG quality สำหรับอวาตาร์และภาพปก */
    private const val JPEG_QUALITY = 86

    /** ขนาดเฟรมภาพปก */
    private const val COVER_TARGET_W = 1200
    /**
     * The cover frame is 1200 px wide; this 560 px height applies only to covers outside the
     * 1.5–3.2 ratio band.
     */
    private const val COVER_TARGET_H = 560
}
