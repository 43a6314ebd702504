/*
 * Lets a signed-in user ask for a balance top-up: it lists payment methods from the server, lets
 * the user choose one and a currency that method accepts, uploads a photo of the payment receipt,
 * and sends the request with an amount and a reference number. The user id read in onCreate and
 * the chosen method, currency and receipt URL live in fields. Click handlers and network callbacks
 * update these fields, and submitRequest reads them. Choosing a method resets the currency and the
 * receipt, so a receipt has to be picked after the method. Every server call is an asynchronous
 * Retrofit enqueue whose callback rebuilds views made in code, and a successful submission clears
 * the form and reloads the user's past requests.
 */
package com.alvitra.app

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopupActivity : SelaBaseActivity() {

    /**
     * -1 means no user id was stored; onCreate closes the screen in that case, so every later call
     * sends a real stored id.
     */
    private var currentUserId = -1
    /**
     * Stays -1 until a card is clicked or renderMethods picks the first method; submitRequest
     * refuses to send while it is still -1.
     */
    private var selectedMethodId = -1
    /**
     * Currency code sent with the request; clicking a method resets it to this default, and
     * parsing that method's list replaces it with the first accepted code.
     */
    private var selectedCurrency = "SYP_V"
    private var paymentMethods = listOf<PaymentMethod>()
    /**
     * Filled from the selected method; the dropdown's item listener indexes into it when an item
     * is clicked, so it has to match the adapter's contents.
     */
    private var availableCurrencies = listOf<String>()
    private lateinit var spinnerCurrency: MaterialAutoCompleteTextView
    /**
     * Null until an upload succeeds; cleared on a method change and after a successful submission,
     * so a request can go out with no receipt.
     */
    private var selectedReceiptUrl: String? = null
    private lateinit var imgReceiptPreview: ImageView
    private var progressDialog: ProgressDialog? = null

    /**
     * Request code given to startActivityForResult and checked in onActivityResult to recognise
     * the gallery result.
     */
    private val PICK_RECEIPT_REQUEST = 5001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup)

        val prefs = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        // With no stored user id the screen finishes before any view lookup or request, so nothing
        // below runs.
        if (currentUserId == -1) {
            finish()
            return
        }

        findViewById<Toolbar>(R.id.toolbarTopup).setNavigationOnClickListener { finish() }

        spinnerCurrency = findViewById(R.id.spinnerCurrency)
        imgReceiptPreview = findViewById(R.id.imgReceiptPreview)

        // Both loads run at the same time and fill separate containers, so the order in which
        // their responses arrive does not matter.
        loadPaymentMethods()
        loadMyRequests()

        findViewById<MaterialButton>(R.id.btnPickReceipt).setOnClickListener {
            pickReceiptFromGallery()
        }

        findViewById<MaterialButton>(R.id.btnSubmitTopup).setOnClickListener {
            submitRequest()
        }
    }

    private fun loadPaymentMethods() {
        RetrofitClient.getInstance().getPaymentMethods().enqueue(object : Callback<PaymentMethodsResponse> {
            override fun onResponse(call: Call<PaymentMethodsResponse>, response: Response<PaymentMethodsResponse>) {
                // An unsuccessful or empty response, like onFailure, leaves the method list empty
                // and shows nothing to the user.
                if (response.isSuccessful && response.body() != null) {
                    paymentMethods = response.body()!!.methods
                    renderMethods()
                }
            }
            override fun onFailure(call: Call<PaymentMethodsResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Rebuilds every method card from scratch on each call, because a card's background is only
     * set when it is created; clicks and the auto-selection below call it again to move the
     * selection colour.
     */
    private fun renderMethods() {
        val container = findViewById<LinearLayout>(R.id.layoutPaymentMethods)
        container.removeAllViews()
        for (m in paymentMethods) {
            val view = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 24, 32, 24)
                setBackgroundColor(if (m.id == selectedMethodId) 0xFFEFF6FF.toInt() else 0xFFFFFFFF.toInt())
                // Clicking a card switches the method, drops any uploaded receipt and hides its
                // preview, then loads that method's currencies before redrawing.
                setOnClickListener { 
                    selectedMethodId = m.id
                    selectedCurrency = "SYP_V"
                    selectedReceiptUrl = null
                    imgReceiptPreview.visibility = View.GONE
                    updateAvailableCurrencies(m)
                    renderMethods()
                }
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(0, 0, 0, 16)
                layoutParams = lp
            }

            val labelName = TextView(this).apply {
                text = m.name
                setTextColor(0xFF1F2937.toInt())
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
            }
            view.addView(labelName)

            val labelAcc = TextView(this).apply {
                text = getString(R.string.topup_acc_fmt, m.account_name, m.account_number)
                setTextColor(0xFF6B7280.toInt())
                textSize = 13f
                setPadding(0, 8, 0, 0)
            }
            view.addView(labelAcc)

            if (!m.instructions.isNullOrEmpty()) {
                val labelInst = TextView(this).apply {
                    text = m.instructions
                    setTextColor(0xFFF59E0B.toInt())
                    textSize = 12f
                    setPadding(0, 8, 0, 0)
                }
                view.addView(labelInst)
            }

            container.addView(view)
        }

        // On the first render nothing is selected yet, so the first method is chosen and the list
        // is drawn again. On that second pass selectedMethodId is no longer -1, so the recursion
        // stops after one extra call. An empty list selects nothing.
        if (paymentMethods.isNotEmpty() && selectedMethodId == -1) {
            selectedMethodId = paymentMethods[0].id
            updateAvailableCurrencies(paymentMethods[0])
            renderMethods()
        }
    }

    /**
     * Reads accepted_currencies as a JSON array of codes; for example, a two-element array gives
     * two dropdown entries with the first preselected and stored in selectedCurrency.
     */
    private fun updateAvailableCurrencies(method: PaymentMethod) {
        try {
            // A null field is treated as an array holding only the default code.
            val jsonArray = JSONArray(method.accepted_currencies ?: "[\"SYP_V\"]")
            val list = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getString(i))
            }
            availableCurrencies = list
            // An empty array leaves the dropdown as it was and selectedCurrency unchanged.
            if (availableCurrencies.isNotEmpty()) {
                val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, availableCurrencies)
                spinnerCurrency.setAdapter(adapter)
                spinnerCurrency.setThreshold(0)
                // Passing false sets the text without running the adapter's filter, so every code
                // stays listed.
                spinnerCurrency.setText(availableCurrencies[0], false)
                selectedCurrency = availableCurrencies[0]
                
                spinnerCurrency.setOnItemClickListener { _, _, position, _ ->
                    selectedCurrency = availableCurrencies[position]
                }
            }
        } catch (e: Exception) {
            // Malformed JSON falls back to the single default code, but the adapter set for an
            // earlier method stays in place.
            availableCurrencies = listOf("SYP_V")
            spinnerCurrency.setText("SYP_V", false)
            selectedCurrency = "SYP_V"
        }
    }

    private fun pickReceiptFromGallery() {
        // Asks a gallery app for an image; the result comes back through onActivityResult with
        // PICK_RECEIPT_REQUEST.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_RECEIPT_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored, and a result without a URI returns
        // quietly.
        if (requestCode == PICK_RECEIPT_REQUEST && resultCode == Activity.RESULT_OK) {
            val uri = data?.data ?: return
            uploadReceipt(uri)
        }
    }

    /**
     * Decodes the picked image, scales it, re-encodes it as JPEG at quality 80 and uploads it as
     * the multipart part "file"; the URL the server returns becomes selectedReceiptUrl and is
     * shown in the preview.
     */
    private fun uploadReceipt(uri: Uri) {
        try {
            val stream = contentResolver.openInputStream(uri)
            // If the stream cannot be decoded, the bitmap is null, so reading its width throws and
            // the catch below shows the error toast instead of uploading.
            val bitmap = BitmapFactory.decodeStream(stream)
            stream?.close()

            // Scale so the longer side equals maxDim, keeping the aspect ratio
            val maxDim = 1024
            var width = bitmap.width
            var height = bitmap.height
            val ratio = width.toFloat() / height.toFloat()
            // Worked example: 3000x2000 gives ratio 1.5, so width 1024 and height 1024/1.5 = 682
            // after truncation. A square or portrait image takes the else branch, so 1000x1000
            // becomes 1024x1024.
            if (width > height) {
                width = maxDim
                height = (width / ratio).toInt()
            } else {
                height = maxDim
                width = (height * ratio).toInt()
            }

            val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
            val byteStream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, byteStream)
            val compressedBytes = byteStream.toByteArray()

            val requestFile = compressedBytes.toRequestBody("image/jpeg".toMediaType())
            val body = MultipartBody.Part.createFormData("file", "receipt.jpg", requestFile)

            // The dialog appears only after encoding has succeeded, so an exception thrown above
            // never leaves it open.
            showProgressDialog(getString(R.string.topup_uploading))
            RetrofitClient.getInstance().uploadReceipt(body).enqueue(object : Callback<UploadReceiptResponse> {
                override fun onResponse(call: Call<UploadReceiptResponse>, response: Response<UploadReceiptResponse>) {
                    // The dialog is dismissed first, then a callback that arrives after the
                    // activity is finishing or destroyed stops before touching any views.
                    hideProgressDialog()
                    if (isFinishing || isDestroyed) return
                    if (response.isSuccessful && response.body() != null) {
                        selectedReceiptUrl = response.body()!!.image_url
                        // A URL that does not start with http is treated as a server-relative path
                        // and prefixed with a fixed server base for loading; selectedReceiptUrl
                        // keeps the unprefixed value, and that value is sent with the request.
                        val fullUrl = if (selectedReceiptUrl!!.startsWith("http")) selectedReceiptUrl else "https://app-server.example" + selectedReceiptUrl
                        Glide.with(this@TopupActivity).load(fullUrl).into(imgReceiptPreview)
                        imgReceiptPreview.visibility = View.VISIBLE
                        Toast.makeText(this@TopupActivity, getString(R.string.topup_img_uploaded), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@TopupActivity, getString(R.string.chat_img_upload_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<UploadReceiptResponse>, t: Throwable) {
                    hideProgressDialog()
                    Toast.makeText(this@TopupActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.common_error_msg, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks run in order (method chosen, both fields filled, amount positive), and each failure
     * shows its own toast and sends nothing.
     */
    private fun submitRequest() {
        if (selectedMethodId == -1) {
            Toast.makeText(this, getString(R.string.topup_choose_method), Toast.LENGTH_SHORT).show()
            return
        }

        val amountStr = findViewById<TextInputEditText>(R.id.etTopupAmount).text.toString().trim()
        val refStr = findViewById<TextInputEditText>(R.id.etTopupReference).text.toString().trim()

        if (amountStr.isEmpty() || refStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.topup_fill_all), Toast.LENGTH_SHORT).show()
            return
        }

        // For example, "0" and "-5" parse but fail the positive check, and "1,5" does not parse,
        // so all three show the invalid-amount message.
        val amountNum = amountStr.toDoubleOrNull()
        if (amountNum == null || amountNum <= 0) {
            Toast.makeText(this, getString(R.string.tr_invalid_amt), Toast.LENGTH_SHORT).show()
            return
        }

        val btn = findViewById<MaterialButton>(R.id.btnSubmitTopup)
        // The button stays disabled while the request is in flight, so repeated taps cannot submit
        // twice; both callbacks re-enable it and restore its label.
        btn.isEnabled = false
        btn.text = getString(R.string.common_sending)

        RetrofitClient.getInstance().createTopupRequest(
            TopupRequestRequest(
                user_id = currentUserId,
                payment_method_id = selectedMethodId,
                amount = amountNum,
                reference_number = refStr,
                currency_code = selectedCurrency,
                receipt_url = selectedReceiptUrl
            )
        ).enqueue(object : Callback<TopupRequestResponse> {
            override fun onResponse(call: Call<TopupRequestResponse>, response: Response<TopupRequestResponse>) {
                btn.isEnabled = true
                btn.text = getString(R.string.topup_send_btn)
                // On success the amount, reference and receipt are cleared, while the chosen
                // method and currency stay for the next request.
                if (response.isSuccessful && response.body() != null) {
                    Toast.makeText(this@TopupActivity, response.body()!!.message, Toast.LENGTH_LONG).show()
                    findViewById<TextInputEditText>(R.id.etTopupAmount).text?.clear()
                    findViewById<TextInputEditText>(R.id.etTopupReference).text?.clear()
                    selectedReceiptUrl = null
                    imgReceiptPreview.visibility = View.GONE
                    // Reloads the history so the new request appears in the list.
                    loadMyRequests()
                } else {
                    Toast.makeText(this@TopupActivity, getString(R.string.topup_send_fail), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<TopupRequestResponse>, t: Throwable) {
                btn.isEnabled = true
                btn.text = getString(R.string.topup_send_btn)
                Toast.makeText(this@TopupActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Errors and unsuccessful responses leave whatever list is already on screen.
     */
    private fun loadMyRequests() {
        RetrofitClient.getInstance().getMyTopupRequests(currentUserId).enqueue(object : Callback<TopupRequestsListResponse> {
            override fun onResponse(call: Call<TopupRequestsListResponse>, response: Response<TopupRequestsListResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    renderMyRequests(response.body()!!.requests)
                }
            }
            override fun onFailure(call: Call<TopupRequestsListResponse>, t: Throwable) {
            }
        })
    }

    private fun renderMyRequests(reqs: List<TopupRequestItem>) {
        val container = findViewById<LinearLayout>(R.id.layoutMyRequests)
        container.removeAllViews()
        // An empty list shows a single placeholder label instead of cards.
        if (reqs.isEmpty()) {
            val lbl = TextView(this).apply {
                text = getString(R.string.topup_no_prev)
                setTextColor(0xFF6B7280.toInt())
                setPadding(16, 16, 16, 16)
            }
            container.addView(lbl)
            return
        }

        for (r in reqs) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 24, 16)
                setBackgroundColor(0xFFFFFFFF.toInt())
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(0, 0, 0, 8)
                layoutParams = lp
            }

            // Any status other than approved or rejected, including null, is shown as pending.
            val statusLbl = when (r.status) {
                "approved" -> getString(R.string.topup_approved)
                "rejected" -> getString(R.string.topup_rejected)
                else -> getString(R.string.topup_pending)
            }

            // A request with no currency code is displayed under the default code.
            val currCode = r.currency_code ?: "SYP_V"

            val lblStatus = TextView(this).apply {
                text = "${r.amount} $currCode - $statusLbl"
                setTextColor(0xFF1F2937.toInt())
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
            }
            card.addView(lblStatus)

            val lblDet = TextView(this).apply {
                text = "${r.payment_method_name} - ${r.reference_number}"
                setTextColor(0xFF6B7280.toInt())
                textSize = 12f
                setPadding(0, 4, 0, 0)
            }
            card.addView(lblDet)

            // The note line is added only when the request carries a non-empty admin note.
            if (!r.admin_note.isNullOrEmpty()) {
                val lblNote = TextView(this).apply {
                    text = getString(R.string.topup_note_fmt, r.admin_note ?: "")
                    setTextColor(0xFFF59E0B.toInt())
                    textSize = 12f
                    setPadding(0, 4, 0, 0)
                }
                card.addView(lblNote)
            }

            container.addView(card)
        }
    }
    /**
     * The dialog cannot be cancelled, so it stays up until hideProgressDialog runs; each call
     * overwrites the field.
     */
    private fun showProgressDialog(message: String) {
        progressDialog = ProgressDialog(this).apply {
            setMessage(message)
            setCancelable(false)
            show()
        }
    }

    private fun hideProgressDialog() {
        // Clearing the field makes a second call to this method do nothing.
        progressDialog?.dismiss()
        progressDialog = null
    }
}
