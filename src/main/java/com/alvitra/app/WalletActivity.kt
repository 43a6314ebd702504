/*
 * Builds the signed-in user's wallet screen. It shows the SYP_V balance, a paged list of
 * transactions that can be deleted, the points wallet, the public wallet id with a copy button,
 * and one card for each other currency, plus buttons that open related screens. Each section is
 * filled by its own asynchronous Retrofit call, whose callback writes straight into views; no call
 * waits on another. The transaction list's paging state is shared by the scroll listener, the
 * delete callback, onResume and loadTransactions. Every reset sets offset, flags and generation
 * before it calls loadTransactions.
 */
package com.alvitra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Needs an integer USER_ID in the SelaPrefs preferences. Without one the screen closes as soon as
 * it is created.
 */
class WalletActivity : SelaBaseActivity() {

    /**
     * Set in onCreate before any request starts, because every callback reads it.
     */
    private lateinit var adapter: TransactionsAdapter
    private lateinit var tvBalance: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * The value -1 means that no user id was found in the session.
     */
    private var currentUserId = -1
    /**
     * Shown as the balance when the wallets response has no SYP_V entry.
     */
    private var walletBalance: String = "0.000"
    /**
     * The same list instance is given to the adapter's constructor and to updateTransactions.
     * Pages are appended to it, and it is cleared when a response for offset 0 arrives.
     */
    private var transactions: MutableList<Transaction> = mutableListOf()

    // Pagination
    private var txOffset = 0
    /**
     * A page shorter than this ends paging. For example, a page of 10 rows keeps hasMoreTx true,
     * but a page of 7 rows sets it to false.
     */
    private val TX_PAGE_SIZE = 10
    /**
     * Blocks a second page request while one is in flight. The scroll listener can fire many times
     * at the bottom of the list.
     */
    private var isTxLoading = false
    /**
     * Becomes false after a short page. It is set back to true only by a reset.
     */
    private var hasMoreTx = true
    /**
     * Each reset bumps this counter. A callback whose captured value no longer matches returns at
     * once, so a page fetched before the reset cannot be appended to the new list.
     */
    private var txGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        // جلب id المستخدم من الجلسة
        val session = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        // getInt falls back to -1 when the key is missing, which the check below treats as no
        // session.
        currentUserId = session.getInt("USER_ID", -1)

        // Finishing inside onCreate skips onResume, so no lateinit field is read and no request is
        // made with the id -1.
        if (currentUserId == -1) {
            finish()
            return
        }

        findViewById<Toolbar>(R.id.toolbarWallet).setNavigationOnClickListener { finish() }

        tvBalance = findViewById(R.id.tvWalletBalance)
        recycler = findViewById(R.id.recyclerTransactions)
        tvEmpty = findViewById(R.id.tvNoTransactions)

        // RecyclerView
        recycler.layoutManager = LinearLayoutManager(this)
        // The click callback deletes the transaction on the server. Only a successful HTTP
        // response starts the list again from its first page.
        adapter = TransactionsAdapter(transactions) { tx ->
            // حذف العملية
            RetrofitClient.getInstance().deleteTransaction(tx.id, currentUserId)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        if (response.isSuccessful) {
                            Toast.makeText(this@WalletActivity, getString(R.string.wallet_deleted_toast), Toast.LENGTH_SHORT).show()
                            txOffset = 0
                            hasMoreTx = true
                            // Bumping the generation drops any page still in flight. Clearing
                            // isTxLoading lets the new first-page request start at once instead of
                            // being blocked by that stale request.
                            txGeneration++
                            isTxLoading = false
                            loadTransactions() // إعادة تحميل القائمة
                        } else Toast.makeText(this@WalletActivity, getString(R.string.msg_del_fail), Toast.LENGTH_SHORT).show()
                    }

                    // On a network failure the list and the paging state stay as they were.
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@WalletActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
        }
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) returns false once the list cannot move further down,
                // meaning it is at its end. The two flags stop repeated or pointless requests.
                if (!rv.canScrollVertically(1) && hasMoreTx && !isTxLoading) {
                    loadTransactions()
                }
            }
        })

        findViewById<View>(R.id.btnWalletTransfer).setOnClickListener {
            startActivity(Intent(this, TransferActivity::class.java))
        }

        findViewById<View>(R.id.btnWalletReceive).setOnClickListener {
            startActivity(Intent(this, ReceiveActivity::class.java))
        }

        findViewById<View>(R.id.btnWalletTopup).setOnClickListener {
            startActivity(Intent(this, TopupActivity::class.java))
        }

        // The first transaction page is not requested here; onResume requests it after a reset.
        loadBalance()
        findViewById<MaterialButton>(R.id.btnBuyPoints).setOnClickListener {
            startActivity(Intent(this, BuyPointsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnSellPoints).setOnClickListener {
            startActivity(Intent(this, SellPointsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnPointsTransactions).setOnClickListener {
            startActivity(Intent(this, PointsTransactionsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnInvoices).setOnClickListener {
            startActivity(Intent(this, InvoicesActivity::class.java))
        }
        loadPointsWallet()
        loadPublicId()
        loadAllCurrencies()
    }

    override fun onResume() {
        super.onResume()
        // Everything is reloaded on each resume so changes made on the transfer, top-up or points
        // screens appear on return. The list starts over from its first page, as after a delete.
        loadBalance()
        txOffset = 0
        hasMoreTx = true
        txGeneration++
        isTxLoading = false
        loadTransactions()
        loadAllCurrencies()
        loadPointsWallet()
        loadPublicId()
    }

    /**
     * Takes the SYP_V entry from the returned wallets and shows its balance with the code
     * appended. Other entries are ignored here. On failure, or on an unsuccessful response, the
     * text is left as it was.
     */
    private fun loadBalance() {
        RetrofitClient.getInstance().getWallet(currentUserId)
            .enqueue(object : Callback<WalletResponse> {
                override fun onResponse(
                    call: Call<WalletResponse>,
                    response: Response<WalletResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        // ابحث عن محفظة SYP_V
                        val wallets = response.body()!!.wallets
                        val syp = wallets.find { it.currency_code == "SYP_V" }
                        walletBalance = syp?.balance ?: "0.000"
                        tvBalance.text = "$walletBalance SYP_V"
                    }
                }

                override fun onFailure(call: Call<WalletResponse>, t: Throwable) {}
            })
    }

    /**
     * This is the only method that moves txOffset forward. It moves it by the number of rows
     * actually received. For example, a first page of 10 rows moves the offset from 0 to 10 and
     * keeps paging on. A second page of 4 rows moves it to 14, sets hasMoreTx to false, and stops
     * further scroll requests.
     */
    fun loadTransactions() {
        // Only one page request runs at a time. A reset from onResume or a delete starts a new
        // first page request, and any response from before that reset is ignored.
        if (isTxLoading || !hasMoreTx) return
        isTxLoading = true
        // The generation is captured before the call, so the callbacks can tell whether a reset
        // has happened since.
        val gen = txGeneration

        RetrofitClient.getInstance().getTransactions(currentUserId, TX_PAGE_SIZE, txOffset)
            .enqueue(object : Callback<TransactionsResponse> {
                override fun onResponse(
                    call: Call<TransactionsResponse>,
                    response: Response<TransactionsResponse>
                ) {
                    // A stale callback returns without touching isTxLoading, because the reset
                    // already cleared it and a newer request may now hold it.
                    if (gen != txGeneration) return
                    isTxLoading = false
                    // An unsuccessful response or an empty body clears only the loading flag. The
                    // offset and hasMoreTx stay the same, so the next scroll to the bottom asks
                    // for the same page again.
                    if (response.isSuccessful && response.body() != null) {
                        val newTx = response.body()!!.transactions
                        // Clearing only when the offset is 0 makes a reset replace the old rows
                        // rather than add to them. The old rows stay visible until the new first
                        // page arrives.
                        if (txOffset == 0) transactions.clear()
                        transactions.addAll(newTx)
                        txOffset += newTx.size
                        hasMoreTx = (newTx.size == TX_PAGE_SIZE)
                        adapter.updateTransactions(transactions)
                        // The empty message depends on the whole accumulated list, not just this
                        // page.
                        tvEmpty.visibility = if (transactions.isEmpty()) View.VISIBLE else View.GONE
                    }
                }

                override fun onFailure(call: Call<TransactionsResponse>, t: Throwable) {
                    // As with a bad response, the offset stays the same, so scrolling again
                    // retries the failed page.
                    if (gen != txGeneration) return
                    isTxLoading = false
                    Toast.makeText(this@WalletActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }
    /**
     * public_id_visible decides whether the id or a disabled message is shown, and whether the
     * copy button works.
     */
    private fun loadPublicId() {
        RetrofitClient.getInstance().getUserProfile(currentUserId)
            .enqueue(object : Callback<UserProfileResponse> {
                override fun onResponse(
                    call: Call<UserProfileResponse>,
                    response: Response<UserProfileResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val u = response.body()!!.user
                        val tvId = findViewById<TextView>(R.id.tvWalletPublicId)
                        val btnCopy = findViewById<MaterialButton>(R.id.btnCopyWalletId)
                        if (u.public_id_visible) {
                            tvId.text = u.public_id
                            btnCopy.isEnabled = true
                        } else {
                            tvId.text = getString(R.string.wallet_id_disabled)
                            btnCopy.isEnabled = false
                        }
                        // A new listener replaces the old one on each load. It always copies
                        // public_id from the latest response, and a disabled button does not
                        // deliver the click.
                        btnCopy.setOnClickListener {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("id", u.public_id))
                            Toast.makeText(this@WalletActivity, getString(R.string.wallet_id_copied), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onFailure(call: Call<UserProfileResponse>, t: Throwable) {}
            })
    }
    /**
     * Fills the name and balance labels from the points wallet response, appending the currency
     * symbol to each. On failure the labels keep their previous text.
     */
    private fun loadPointsWallet() {
        RetrofitClient.getInstance().getPointsWallet(currentUserId)
            .enqueue(object : Callback<PointsWalletResponse> {
                override fun onResponse(
                    call: Call<PointsWalletResponse>,
                    response: Response<PointsWalletResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val pw = response.body()!!
                        findViewById<TextView>(R.id.tvPointsName).text =
                            "${pw.currency_name} ${pw.currency_symbol}"
                        findViewById<TextView>(R.id.tvPointsBalance).text =
                            "${pw.balance} ${pw.currency_symbol}"
                    }
                }

                override fun onFailure(call: Call<PointsWalletResponse>, t: Throwable) {}
            })
    }
    /**
     * Rebuilds the currency cards from scratch on every load. removeAllViews keeps repeated loads
     * from onCreate and onResume from stacking duplicate cards.
     */
    private fun loadAllCurrencies() {
        RetrofitClient.getInstance().getAllWallets(currentUserId)
            .enqueue(object : Callback<AllWalletsResponse> {
                override fun onResponse(
                    call: Call<AllWalletsResponse>,
                    response: Response<AllWalletsResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val wallets = response.body()!!.wallets
                        val container = findViewById<LinearLayout>(R.id.layoutAllCurrencies)
                        container.removeAllViews()

                        // SC is excluded along with SYP_V, so those two codes never get a card
                        // here.
                        wallets.filter {
                            // استبعد SYP_V لأنه معروض بالأعلى
                            it.code != "SYP_V" && it.code != "SC"
                        }.forEach { wallet ->
                            val card = com.google.android.material.card.MaterialCardView(this@WalletActivity)
                            val params = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            // setMargins takes pixels, so the gap below each card is 8 pixels, not
                            // 8 dp.
                            params.setMargins(0, 0, 0, 8)
                            card.layoutParams = params
                            card.radius = 16f
                            card.setCardBackgroundColor(0xFF2563EB.toInt())
                            card.cardElevation = 4f

                            val inner = LinearLayout(this@WalletActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(40, 40, 40, 40)
                            }

                            val tvName = TextView(this@WalletActivity).apply {
                                // A null symbol becomes an empty string, which leaves only a
                                // trailing space after the name.
                                text = "${wallet.name} ${wallet.symbol ?: ""}"
                                setTextColor(0xFFBFDBFE.toInt())
                                textSize = 13f
                            }

                            // This local tvBalance belongs to the card and hides the field of the
                            // same name. The SYP_V balance view at the top is not changed here.
                            val tvBalance = TextView(this@WalletActivity).apply {
                                text = "${wallet.balance} ${wallet.code}"
                                setTextColor(0xFFFFFFFF.toInt())
                                textSize = 24f
                                setTypeface(null, android.graphics.Typeface.BOLD)
                            }

                            inner.addView(tvName)
                            inner.addView(tvBalance)
                            card.addView(inner)
                            container.addView(card)
                        }
                    }
                }

                override fun onFailure(call: Call<AllWalletsResponse>, t: Throwable) {}
            })
    }
}
