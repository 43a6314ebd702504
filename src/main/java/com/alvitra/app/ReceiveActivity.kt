package com.alvitra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

class ReceiveActivity : SelaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // Missing keys fall back to empty strings, so the label and link are still built, only
        // with empty values.
        val userEmail = prefs.getString("EMAIL", "") ?: ""
        val userUsername = prefs.getString("USERNAME", "") ?: ""

        findViewById<Toolbar>(R.id.toolbarReceive).setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.tvReceiveEmail).text = userEmail

        // Builds the Deep Link for the QR Code
        val deepLinkContent = "sela://pay?email=${Uri.encode(userEmail, "@")}&username=${Uri.encode(userUsername)}"
        // The email is percent-encoded except for @, which stays literal; the username is fully
        // encoded, so & or = in either value cannot split the query.
        val bitmap = generateQrCode(deepLinkContent)
        if (bitmap != null) {
            findViewById<ImageView>(R.id.imgQrCode).setImageBitmap(bitmap)
        }

        // Copy Email Button functionality
        findViewById<MaterialButton>(R.id.btnCopyEmail).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The label "email" only describes the clip; the copied text is the email captured
            // when the screen was created.
            clipboard.setPrimaryClip(ClipData.newPlainText("email", userEmail))
            Toast.makeText(this, getString(R.string.recv_email_copied), Toast.LENGTH_SHORT).show()
        }
    }

    // Internal function to turn text into a Bitmap
    private fun generateQrCode(content: String): Bitmap? {
        return try {
            // Each of the 500 by 500 pixels is set from the matching matrix cell, true giving
            // black and false white; RGB_565 has no alpha, which a two-colour image does not need.
            val size = 500
            val bitMatrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
