/*
 * Shows one invoice whose id comes from the INVOICE_ID intent extra, and can save it as a one-page
 * PDF. onCreate reads the invoice id and the saved user id, then loadInvoiceDetails fetches all of
 * that user's invoices and picks the matching one for displayInvoice to fill the text views.
 * generatePdf takes the invoice number from invoiceId and copies every other line from those same
 * views. If the print button is pressed before the response arrives, the PDF holds whatever text
 * the layout gave those views.
 */
package com.alvitra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceDetailsActivity : SelaBaseActivity() {
    /**
     * Stays -1 when the extra is missing, which makes onCreate close the screen at once.
     */
    private var invoiceId: Int = -1
    /**
     * Stays -1 when the preferences hold no USER_ID; the request is still sent with that value.
     */
    private var currentUserId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_details)

        invoiceId = intent.getIntExtra("INVOICE_ID", -1)
        val sharedPref = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getInt("USER_ID", -1)

        if (invoiceId == -1) {
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarInvoiceDetails)
        toolbar.setNavigationOnClickListener { finish() }

        // Runs asynchronously, so the print button below is active before any invoice data
        // arrives.
        loadInvoiceDetails()

        findViewById<com.google.android.material.button.MaterialButton>(R.id.btnPrintInvoice).setOnClickListener {
            generatePdf()
        }
    }

    private fun loadInvoiceDetails() {
        val api = RetrofitClient.getInstance()
        // Loads the user's whole invoice list and filters it here by id.
        api.getUserInvoices(currentUserId).enqueue(object : Callback<InvoicesResponse> {
            override fun onResponse(call: Call<InvoicesResponse>, response: Response<InvoicesResponse>) {
                // An error status or empty body is ignored silently: no message, and the views
                // keep their layout text.
                if (response.isSuccessful && response.body() != null) {
                    // Takes the first invoice with a matching id; none found shows a message and
                    // closes the screen.
                    val inv = response.body()!!.invoices.find { it.id == invoiceId }
                    if (inv != null) {
                        displayInvoice(inv)
                    } else {
                        Toast.makeText(this@InvoiceDetailsActivity, getString(R.string.inv_not_found), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                // A network failure only shows the error text; the screen stays open with unfilled
                // views.
                Toast.makeText(this@InvoiceDetailsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun displayInvoice(inv: Invoice) {
        findViewById<TextView>(R.id.tvInvoiceNumberDetails).text = getString(R.string.inv_num_fmt, inv.id)
        findViewById<TextView>(R.id.tvInvoiceDateDetails).text = getString(R.string.inv_date_fmt, inv.created_at)
        
        // A null name is shown as the admin label on either side.
        findViewById<TextView>(R.id.tvInvoiceSender).text = getString(R.string.common_from_fmt, inv.sender_name ?: getString(R.string.notif_admin_label))
        findViewById<TextView>(R.id.tvInvoiceReceiver).text = getString(R.string.inv_to_fmt, inv.receiver_name ?: getString(R.string.notif_admin_label))
        
        // Locale.US keeps a dot as the decimal mark, and four places are always shown, e.g. 12.5
        // becomes "12.5000".
        findViewById<TextView>(R.id.tvInvoiceAmountDetails).text = getString(R.string.inv_amt_fmt, String.format(java.util.Locale.US, "%.4f", inv.amount))
        findViewById<TextView>(R.id.tvInvoiceCurrencyDetails).text = getString(R.string.inv_curr_fmt, inv.currency_code)
        findViewById<TextView>(R.id.tvInvoiceDescDetails).text = getString(R.string.inv_desc_fmt, inv.description ?: "-")

        // Show the public IDs next to the names when they are available
        val tvSender = findViewById<TextView>(R.id.tvInvoiceSender)
        tvSender.text = getString(R.string.common_from_fmt, inv.sender_name ?: getString(R.string.notif_admin_label))
        // Both null and empty public IDs keep the name-only text; otherwise name and ID are shown
        // together.
        if (!inv.sender_public_id.isNullOrEmpty()) {
            tvSender.text = getString(R.string.inv_from_id_fmt, inv.sender_name ?: getString(R.string.notif_admin_label), inv.sender_public_id ?: "")
        }

        val tvReceiver = findViewById<TextView>(R.id.tvInvoiceReceiver)
        tvReceiver.text = getString(R.string.inv_to_fmt, inv.receiver_name ?: getString(R.string.notif_admin_label))
        if (!inv.receiver_public_id.isNullOrEmpty()) {
            tvReceiver.text = getString(R.string.inv_to_id_fmt, inv.receiver_name ?: getString(R.string.notif_admin_label), inv.receiver_public_id ?: "")
        }
    }

    private fun generatePdf() {
        try {
            val pdfDocument = PdfDocument()
            // 595 x 842 points is A4 portrait; this is page 1 of a single-page document.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas
            val paint = Paint()
            paint.color = Color.BLACK
            paint.textSize = 14f

            // Lines are drawn at x = 50 with baselines 30 apart, so the seven lines sit at y = 50,
            // 80, up to 230; each drawText call draws one unwrapped line.
            var y = 50f
            // The number comes from invoiceId, not from a view, so it is correct even if loading
            // never finished.
            canvas.drawText(getString(R.string.inv_num_fmt, invoiceId), 50f, y, paint)
            y += 30f
            
            // The remaining lines reuse the displayed text, labels included, so the PDF matches
            // the screen.
            val dateStr = findViewById<TextView>(R.id.tvInvoiceDateDetails).text.toString()
            canvas.drawText(dateStr, 50f, y, paint)
            y += 30f

            val senderStr = findViewById<TextView>(R.id.tvInvoiceSender).text.toString()
            canvas.drawText(senderStr, 50f, y, paint)
            y += 30f

            val receiverStr = findViewById<TextView>(R.id.tvInvoiceReceiver).text.toString()
            canvas.drawText(receiverStr, 50f, y, paint)
            y += 30f

            val amountStr = findViewById<TextView>(R.id.tvInvoiceAmountDetails).text.toString()
            canvas.drawText(amountStr, 50f, y, paint)
            y += 30f

            val currStr = findViewById<TextView>(R.id.tvInvoiceCurrencyDetails).text.toString()
            canvas.drawText(currStr, 50f, y, paint)
            y += 30f

            val descStr = findViewById<TextView>(R.id.tvInvoiceDescDetails).text.toString()
            canvas.drawText(descStr, 50f, y, paint)
            y += 30f

            // The page must be finished before the document is written.
            pdfDocument.finishPage(page)

            // App-specific external storage; saving the same invoice again overwrites
            // invoice_<id>.pdf.
            val file = java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "invoice_$invoiceId.pdf")
            // The finally releases the document even when writing throws; that exception then
            // reaches the outer catch.
            try {
                java.io.FileOutputStream(file).use { outputStream ->
                    pdfDocument.writeTo(outputStream)
                }
            } finally {
                pdfDocument.close()
            }

            Toast.makeText(this, getString(R.string.inv_pdf_saved_fmt, file.path), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any failure while drawing or saving ends here as a short message instead of a crash.
            Toast.makeText(this, getString(R.string.inv_pdf_fail_fmt, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
}
