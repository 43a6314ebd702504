/*
 * Shows the signed-in user's invoices as a list fetched from the server in pages of ten, and lets
 * the user open, search for or delete an invoice. onCreate reads the user id from shared
 * preferences, hands the adapter the same invoices list the callbacks mutate, and starts the first
 * page; the scroll listener asks for more pages at the bottom. offset, hasMore and isLoading are
 * shared by paging, search and delete, and setting offset to 0 and hasMore to true before
 * loadInvoices makes the next response replace the list rather than extend it.
 */
package com.alvitra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoicesActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var etSearch: TextInputEditText
    private lateinit var adapter: InvoicesAdapter

    /**
     * A value of -1 means no stored user, and onCreate then closes the screen.
     */
    private var currentUserId: Int = -1
    /**
     * The adapter holds this same instance, so it is changed in place and followed by
     * notifyDataSetChanged rather than reassigned.
     */
    private val invoices = mutableListOf<Invoice>()

    /**
     * Count of invoices received so far, sent as the server offset for the next page; after two
     * full pages it is 20.
     */
    private var offset = 0
    private val PAGE_SIZE = 10
    /**
     * isLoading stops repeated scroll events from sending overlapping page requests; hasMore turns
     * false once a page comes back shorter than PAGE_SIZE.
     */
    private var isLoading = false
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoices)

        val prefs = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        // No request can be made without a user id, so the activity finishes before any views are
        // bound.
        if (currentUserId == -1) {
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarInvoices)
        toolbar.setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.recyclerInvoices)
        tvEmpty = findViewById(R.id.tvEmptyInvoices)
        etSearch = findViewById(R.id.etSearchInvoice)

        recycler.layoutManager = LinearLayoutManager(this)
        // The first lambda opens the details screen with the invoice id as an extra; the second
        // runs after the adapter's long-press dialog is confirmed and shows this activity's own
        // confirmation.
        adapter = InvoicesAdapter(invoices, { invoice ->
            val intent = Intent(this, InvoiceDetailsActivity::class.java)
            intent.putExtra("INVOICE_ID", invoice.id)
            startActivity(intent)
        }, { invoice ->
            confirmDeleteInvoice(invoice)
        })
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, which is
                // the trigger for the next page.
                if (!rv.canScrollVertically(1) && hasMore && !isLoading) {
                    loadInvoices()
                }
            }
        })

        val btnSearch = findViewById<MaterialButton>(R.id.btnSearchInvoice)
        btnSearch.setOnClickListener { searchInvoice() }

        loadInvoices()
    }

    private fun loadInvoices() {
        if (isLoading || !hasMore) return
        isLoading = true

        RetrofitClient.getInstance().getUserInvoices(currentUserId, PAGE_SIZE, offset)
            .enqueue(object : Callback<InvoicesResponse> {
                override fun onResponse(call: Call<InvoicesResponse>, response: Response<InvoicesResponse>) {
                    isLoading = false
                    // A failed status or missing body only clears isLoading, leaving the list and
                    // paging state as they were, with no message.
                    if (response.isSuccessful && response.body() != null) {
                        val list = response.body()!!.invoices
                        // An offset of 0 marks a fresh load, the first one or one after a reset,
                        // so old rows are dropped; otherwise the page is appended.
                        if (offset == 0) invoices.clear()
                        invoices.addAll(list)
                        offset += list.size
                        
                        // A short page marks the end: 10 then 3 items gives offset 13 and hasMore
                        // false, while exactly 10 left costs one more request that returns none.
                        hasMore = list.size == PAGE_SIZE
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (invoices.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
                override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                    isLoading = false
                    // The message is filled with the error text, or an empty string when the
                    // throwable has none.
                    Toast.makeText(this@InvoicesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun searchInvoice() {
        val query = etSearch.text.toString().trim()
        // An empty query resets paging and reloads the full list from the first page.
        if (query.isEmpty()) {
            offset = 0
            hasMore = true
            loadInvoices()
            return
        }

        // Only whole-number invoice ids can be searched.
        val searchId = query.toIntOrNull()
        if (searchId == null) {
            Toast.makeText(this, getString(R.string.inv_enter_valid_num), Toast.LENGTH_SHORT).show()
            return
        }

        // Fetch a larger page and look up the invoice by its id locally
        RetrofitClient.getInstance().getUserInvoices(currentUserId, 100, 0)
            .enqueue(object : Callback<InvoicesResponse> {
                override fun onResponse(call: Call<InvoicesResponse>, response: Response<InvoicesResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val all = response.body()!!.invoices
                        // Only the first 100 invoices are checked, so an id outside them shows the
                        // empty state.
                        val found = all.filter { it.id == searchId }
                        invoices.clear()
                        invoices.addAll(found)
                        // With hasMore false the scroll listener cannot append pages to the search
                        // result until an empty search or a delete resets it.
                        hasMore = false
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
                override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                    Toast.makeText(this@InvoicesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Deletion happens only through the positive button; cancel just closes the dialog.
     */
    private fun confirmDeleteInvoice(invoice: Invoice) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.inv_del_title))
            .setMessage(getString(R.string.inv_del_msg_long_fmt, invoice.id))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ -> performDeleteInvoice(invoice.id) }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    private fun performDeleteInvoice(invoiceId: Int) {
        RetrofitClient.getInstance().deleteInvoice(invoiceId, currentUserId)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    // Any 2xx status counts as success, since the body is not read. Paging is then
                    // reset so the list is reloaded from the first page without the deleted row.
                    if (response.isSuccessful) {
                        Toast.makeText(this@InvoicesActivity, getString(R.string.inv_del_ok), Toast.LENGTH_SHORT).show()
                        offset = 0
                        hasMore = true
                        loadInvoices()
                    } else {
                        Toast.makeText(this@InvoicesActivity, getString(R.string.msg_del_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@InvoicesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }
}
