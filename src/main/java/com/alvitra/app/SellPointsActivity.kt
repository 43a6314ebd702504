/*
 * Lets a signed-in user sell wallet points for one of the currencies offered in the server's
 * rates. onCreate reads the stored user id, binds the views and starts two independent requests.
 * The rates reply fills the currency dropdown and fetches rates again to set buyPrice, while the
 * wallet reply sets scBalance. Each edit to the amount redraws the total as amount times buyPrice.
 * The confirm button checks the input locally before posting the sale. The two replies can arrive
 * in either order, and until the wallet loads scBalance is 0.0, so every sale is refused as over
 * balance.
 */
package com.alvitra.app

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class SellPointsActivity : SelaBaseActivity() {

    /**
     * -1 marks a missing login; onCreate closes the screen when the stored preference has no id.
     */
    private var currentUserId = -1
    private lateinit var etAmount: TextInputEditText
    private lateinit var tvSellTotal: TextView
    private lateinit var spinnerCurrency: MaterialAutoCompleteTextView

    /**
     * Stays 0.0 until updatePriceAndBalance succeeds, so the total reads 0.0000 until then.
     */
    private var buyPrice = 0.0   // amount of the receive currency paid per point
    private var availableCurrencies: List<String> = emptyList()  // filled from the server rates
    /**
     * selectedCurrency is sent as pay_currency, while receiveCurrency only labels the total; both
     * are set to the same code wherever either changes.
     */
    private var selectedCurrency: String = "SYP_V"
    /**
     * Written only by the wallet callback; confirmSell compares the requested amount against it.
     */
    private var scBalance = 0.0  // points balance available for selling
    private var receiveCurrency = "SYP_V"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_points)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        // finish() does not end onCreate, so the return keeps the rest of the setup from running.
        if (currentUserId == -1) { finish(); return }

        findViewById<Toolbar>(R.id.toolbarSellPoints).setNavigationOnClickListener { finish() }

        etAmount = findViewById(R.id.etSellAmount)
        tvSellTotal = findViewById(R.id.tvSellTotal)
        spinnerCurrency = findViewById(R.id.spinnerCurrency)

        // Retrofit delivers these callbacks on the main thread after onCreate returns, so the
        // listeners below are already attached when they run.
        loadRateAndBalance()

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Text that does not parse as a number counts as 0, so the total drops to zero rather
            // than failing.
            override fun afterTextChanged(s: Editable?) { updateTotal() }
        })

        findViewById<MaterialButton>(R.id.btnConfirmSell).setOnClickListener { confirmSell() }
    }

    private fun loadRateAndBalance() {
        RetrofitClient.getInstance().getPointsRates().enqueue(object : Callback<PointsRatesResponse> {
            override fun onResponse(call: Call<PointsRatesResponse>, response: Response<PointsRatesResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    // The dropdown order follows the key order of the parsed rates map.
                    availableCurrencies = data.rates.keys.toList()

                    // With no currencies there is nothing to sell, so the screen closes.
                    if (availableCurrencies.isEmpty()) {
                        Toast.makeText(this@SellPointsActivity, getString(R.string.pts_no_currencies), Toast.LENGTH_LONG).show()
                        finish(); return
                    }

                    val adapter = ArrayAdapter(
                        this@SellPointsActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        availableCurrencies
                    )
                    spinnerCurrency.setAdapter(adapter)
                    // A threshold of 0 lets the dropdown open without typing any characters.
                    spinnerCurrency.threshold = 0
                    // Passing false sets the text without filtering, so the list keeps showing
                    // every currency.
                    spinnerCurrency.setText(availableCurrencies[0], false)
                    selectedCurrency = availableCurrencies[0]
                    receiveCurrency = selectedCurrency

                    // The position indexes availableCurrencies directly because the adapter was
                    // built from that same list.
                    spinnerCurrency.setOnItemClickListener { _, _, position, _ ->
                        selectedCurrency = availableCurrencies[position]
                        receiveCurrency = selectedCurrency
                        // Each selection triggers a fresh rates request rather than reusing this
                        // response.
                        updatePriceAndBalance()
                    }

                    // An unsuccessful or empty reply skips all of this, leaving the dropdown empty
                    // and buyPrice at 0.0 with no message.
                    updatePriceAndBalance()
                }
            }
            override fun onFailure(call: Call<PointsRatesResponse>, t: Throwable) {
                Toast.makeText(this@SellPointsActivity, getString(R.string.common_conn_err, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })

        RetrofitClient.getInstance().getPointsWallet(currentUserId).enqueue(object : Callback<PointsWalletResponse> {
            override fun onResponse(call: Call<PointsWalletResponse>, response: Response<PointsWalletResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val wallet = response.body()!!
                    // The label uses Double.toString, so 12.5 shows as "12.5".
                    scBalance = wallet.balance
                    findViewById<TextView>(R.id.tvYourPoints).text =
                        getString(R.string.pts_your_bal_fmt, scBalance.toString(), wallet.currency_symbol)
                }
            }
            // A failed wallet request leaves scBalance at 0.0, so confirmSell refuses every
            // amount.
            override fun onFailure(call: Call<PointsWalletResponse>, t: Throwable) {}
        })
    }

    private fun updatePriceAndBalance() {
        // Falls back to the USD price when the selected currency has no rate
        RetrofitClient.getInstance().getPointsRates().enqueue(object : Callback<PointsRatesResponse> {
            override fun onResponse(call: Call<PointsRatesResponse>, response: Response<PointsRatesResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val rates = response.body()!!
                    // selectedCurrency is read when the reply arrives, so a selection made while
                    // the request was in flight is the one priced.
                    val rateInfo = rates.rates[selectedCurrency]
                    if (rateInfo != null) {
                        buyPrice = rateInfo.buy
                        findViewById<TextView>(R.id.tvSellRate).text =
                            getString(R.string.pts_rate_fmt, "%.4f".format(Locale.US, buyPrice), selectedCurrency)
                    } else {
                        buyPrice = rates.buy_usd
                        findViewById<TextView>(R.id.tvSellRate).text =
                            getString(R.string.pts_rate_fmt, "%.4f".format(Locale.US, buyPrice), "USD")
                    }
                    // Recomputes the total with the new price and the amount already typed.
                    updateTotal()
                }
            }
            override fun onFailure(call: Call<PointsRatesResponse>, t: Throwable) {}
        })
    }

    private fun updateTotal() {
        // For example, "2.5" with buyPrice 1500.0 gives 3750.0000. An empty field or "abc" gives
        // 0.0.
        val amount = etAmount.text.toString().toDoubleOrNull() ?: 0.0
        val total  = amount * buyPrice
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        tvSellTotal.text = getString(R.string.pts_sell_total_fmt, "%.4f".format(Locale.US, total), receiveCurrency)
    }

    private fun confirmSell() {
        val amount = etAmount.text.toString().toDoubleOrNull()
        val pin    = findViewById<TextInputEditText>(R.id.etSellPin).text.toString().trim()

        // The checks run in order (amount, balance, PIN), and only the first failure is shown.
        if (amount == null || amount < 1) { Toast.makeText(this, getString(R.string.pts_enter_min_1), Toast.LENGTH_SHORT).show(); return }

        // Compared against the last fetched balance, so an amount of 5 with a balance of 4.5 is
        // refused here.
        if (amount > scBalance) {
            Toast.makeText(this, getString(R.string.pts_insufficient_pts), Toast.LENGTH_SHORT).show()
            return
        }
        if (pin.length != 4) { Toast.makeText(this, getString(R.string.settings_pin_4_digits), Toast.LENGTH_SHORT).show(); return }

        val btn = findViewById<MaterialButton>(R.id.btnConfirmSell)

        // Disabling the button blocks repeat taps while the request runs. Both callbacks re-enable
        // it.
        btn.isEnabled = false
        btn.text = getString(R.string.pts_selling)

        RetrofitClient.getInstance().sellPoints(
            currentUserId, amount, SellPointsRequest(pin, selectedCurrency)
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                btn.isEnabled = true
                btn.text = getString(R.string.sell_confirm_btn)
                when {
                    response.isSuccessful && response.body() != null -> {
                        Toast.makeText(this@SellPointsActivity, response.body()!!.message, Toast.LENGTH_LONG).show()
                        // The screen closes only on success. On an error it stays open with the
                        // entered values for a retry.
                        finish()
                    }
                    else -> {
                        // Prefer the server's "detail" message when the error body is JSON
                        val errorBody = response.errorBody()?.string() ?: ""
                        // An empty or non-JSON body makes the JSONObject constructor throw, giving
                        // the generic message. JSON without "detail" falls back through
                        // optString's default.
                        val errorMsg = try {
                            val json = JSONObject(errorBody)
                            json.optString("detail", getString(R.string.pts_sell_fail))
                        } catch (e: Exception) { getString(R.string.pts_sell_fail) }
                        Toast.makeText(this@SellPointsActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Reached on network or conversion failures. It restores the button just as onResponse
            // does.
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                btn.isEnabled = true
                btn.text = getString(R.string.sell_confirm_btn)
                Toast.makeText(this@SellPointsActivity, getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
