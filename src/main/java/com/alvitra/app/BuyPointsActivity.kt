/*
 * Lets the signed-in user buy points with a currency chosen from the rates the server returns. It
 * shows that currency's sell rate and the user's wallet balance in it, and recomputes the total
 * cost as the amount is typed. loadRateAndBalance fills the dropdown and calls
 * updatePriceAndBalance, which sets sellPrice and then runs loadPayBalance and updateCost; picking
 * a currency runs updatePriceAndBalance again. sellPrice, selectedCurrency and payCurrency are
 * shared by these callbacks, and confirmBuy sends the amount, the PIN and selectedCurrency in one
 * request.
 */
package com.alvitra.app

import android.os.Bundle
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Response
import java.util.Locale

class BuyPointsActivity : SelaBaseActivity() {

    /**
     * -1 marks that no user id is stored, and onCreate closes the screen in that case.
     */
    private var currentUserId: Int = -1
    /**
     * Used in the cost and balance labels and matched against wallet codes; once rates load it is
     * kept equal to selectedCurrency.
     */
    private var payCurrency: String = "SYP_V"
    /**
     * Stays 0.0 until a rates response arrives, so any cost computed before that shows zero.
     */
    private var sellPrice: Double = 0.0
    /**
     * Holds the rate map's keys in order, and dropdown positions index straight into it.
     */
    private var availableCurrencies: List<String> = emptyList()
    private var payBalance: Double = 0.0

    private lateinit var etAmount: TextInputEditText
    private lateinit var tvTotalCost: android.widget.TextView
    private lateinit var spinnerCurrency: com.google.android.material.textfield.MaterialAutoCompleteTextView
    /**
     * This is the currency sent with the purchase.
     */
    private var selectedCurrency: String = "SYP_V"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_points)

        spinnerCurrency = findViewById(R.id.spinnerCurrency)

        val prefs = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        // Returning right after finish skips all view wiring and every network call.
        if (currentUserId == -1) { finish(); return }

        // Toolbar
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarBuyPoints)
            .setNavigationOnClickListener { finish() }

        etAmount   = findViewById(R.id.etBuyAmount)
        tvTotalCost = findViewById(R.id.tvTotalCost)
        // The stored default currency only labels the cost until the rates response replaces it
        // with the first listed currency.
        payCurrency = getSharedPreferences("SelaPrefs", MODE_PRIVATE).getString("DEFAULT_CURRENCY", "SYP_V") ?: "SYP_V"

        // The request is asynchronous, so the text watcher below is attached before any rate is
        // known.
        loadRateAndBalance()

        etAmount.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit, including clearing the field, recomputes the displayed cost.
            override fun afterTextChanged(s: android.text.Editable?) { updateCost() }
        })

        findViewById<MaterialButton>(R.id.btnConfirmBuy).setOnClickListener { confirmBuy() }
    }

    private fun loadRateAndBalance() {
        // fetch rates
        com.alvitra.app.RetrofitClient.getInstance().getPointsRates().enqueue(object : retrofit2.Callback<PointsRatesResponse> {
            override fun onResponse(call: Call<PointsRatesResponse>, response: Response<PointsRatesResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val rateData = response.body()!!
                    val allRates = rateData.rates
                    availableCurrencies = allRates.keys.toList()
                    
                    // With no currencies there is nothing to price against, so the screen closes.
                    if (availableCurrencies.isEmpty()) {
                        Toast.makeText(this@BuyPointsActivity, getString(R.string.pts_no_currencies), Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }

                    val adapter = android.widget.ArrayAdapter(
                        this@BuyPointsActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        availableCurrencies
                    )
                    spinnerCurrency.setAdapter(adapter)
                    // A threshold of 0 lets the dropdown open without the user typing any
                    // characters.
                    spinnerCurrency.setThreshold(0)

                    // Passing false sets the text without filtering, so the full list stays
                    // available and click positions still match availableCurrencies.
                    spinnerCurrency.setText(availableCurrencies[0], false)
                    selectedCurrency = availableCurrencies[0]
                    payCurrency = selectedCurrency

                    spinnerCurrency.setOnItemClickListener { _, _, position, _ ->
                        selectedCurrency = availableCurrencies[position]
                        payCurrency = selectedCurrency
                        updatePriceAndBalance()
                    }

                    updatePriceAndBalance()
                }
            }
            override fun onFailure(call: Call<PointsRatesResponse>, t: Throwable) {
                Toast.makeText(this@BuyPointsActivity, getString(R.string.common_conn_err, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Fetches the rates again and takes the sell price for selectedCurrency. If that currency has
     * no entry, it uses sell_usd and labels the rate "USD".
     */
    private fun updatePriceAndBalance() {
        com.alvitra.app.RetrofitClient.getInstance().getPointsRates().enqueue(object : retrofit2.Callback<PointsRatesResponse> {
            override fun onResponse(call: Call<PointsRatesResponse>, response: Response<PointsRatesResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val rateData = response.body()!!
                    val allRates = rateData.rates
                    val curRates = allRates[selectedCurrency]
                    if (curRates != null) {
                        sellPrice = curRates.sell
                        // Four decimals in US locale, so a sell price of 0.12345 is shown as
                        // "0.1235".
                        findViewById<android.widget.TextView>(R.id.tvCurrentRate).text = getString(R.string.pts_rate_fmt, String.format(Locale.US, "%.4f", sellPrice), selectedCurrency)
                    } else {
                        sellPrice  = rateData.sell_usd
                        findViewById<android.widget.TextView>(R.id.tvCurrentRate).text = getString(R.string.pts_rate_fmt, String.format(Locale.US, "%.4f", sellPrice), "USD")
                    }
                    // loadPayBalance is asynchronous, so the cost is updated with the new
                    // sellPrice right away without waiting for the balance.
                    loadPayBalance()
                    updateCost()
                }
            }
            override fun onFailure(call: Call<PointsRatesResponse>, t: Throwable) {}
        })
    }

    private fun loadPayBalance() {
        com.alvitra.app.RetrofitClient.getInstance().getAllWallets(currentUserId)
            .enqueue(object : retrofit2.Callback<AllWalletsResponse> {
            override fun onResponse(call: Call<AllWalletsResponse>, response: Response<AllWalletsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    // The wallet is matched by code against payCurrency. A missing wallet or a
                    // balance string that does not parse as a number gives 0.0.
                    val w = response.body()!!.wallets.firstOrNull { it.code == payCurrency }
                    payBalance = w?.balance?.toDoubleOrNull() ?: 0.0
                    findViewById<android.widget.TextView>(R.id.tvYourBalance)
                        .text = getString(R.string.pts_your_bal_fmt, payBalance.toString(), payCurrency)
                }
            }
            override fun onFailure(call: Call<AllWalletsResponse>, t: Throwable) {}
        })
    }

    private fun updateCost() {
        // An empty or non-numeric amount counts as 0. Typing "25" with a sellPrice of 0.5 shows a
        // cost of "12.5000".
        val points = etAmount.text.toString().toDoubleOrNull() ?: 0.0
        val cost   = points * sellPrice
        tvTotalCost.text = getString(R.string.pts_total_cost_fmt, String.format(Locale.US, "%.4f", cost), payCurrency)
    }

    private fun confirmBuy() {
        val points = etAmount.text.toString().toDoubleOrNull()
        // Fractional amounts are accepted as long as they are at least 1, so 1.5 passes and 0.5 is
        // rejected.
        if (points == null || points < 1.0) {
            Toast.makeText(this, getString(R.string.pts_enter_min_1), Toast.LENGTH_SHORT).show()
            return
        }

        val pin = findViewById<android.widget.EditText>(R.id.etBuyPin).text.toString().trim()
        // Only the length of the trimmed text is checked here.
        if (pin.length != 4) {
            Toast.makeText(this, getString(R.string.settings_pin_4_digits), Toast.LENGTH_SHORT).show()
            return
        }

        val btn = findViewById<MaterialButton>(R.id.btnConfirmBuy)
        // Disabling the button keeps a second tap from sending a duplicate purchase while this one
        // is pending.
        btn.isEnabled = false
        btn.text = getString(R.string.pts_buying)

        // The PIN goes inside the request body only, together with the selected currency, so it
        // stays out of the URL and the logs that record it.
        com.alvitra.app.RetrofitClient.getInstance().buyPoints(currentUserId, points, com.alvitra.app.BuyPointsRequest(pin, selectedCurrency)).enqueue(object : retrofit2.Callback<com.alvitra.app.BaseResponse> {
            override fun onResponse(call: Call<com.alvitra.app.BaseResponse>, response: retrofit2.Response<com.alvitra.app.BaseResponse>) {
                // The button is restored whatever the outcome, so a failed attempt can be retried.
                btn.isEnabled = true
                btn.text = getString(R.string.buy_confirm_btn)
                if (response.isSuccessful && response.body() != null) {
                    Toast.makeText(this@BuyPointsActivity, response.body()!!.message, Toast.LENGTH_LONG).show()
                    // The screen closes only after a successful response with a body.
                    finish()
                } else {
                    val errorJson = response.errorBody()?.string() ?: ""
                    // The server's "detail" message is shown when the error body is JSON; an empty
                    // or non-JSON body falls back to the generic failure text.
                    val msg = try { org.json.JSONObject(errorJson).optString("detail", getString(R.string.pts_buy_fail)) } catch (e: Exception) { getString(R.string.pts_buy_fail) }
                    Toast.makeText(this@BuyPointsActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            // Network or conversion failures also restore the button and show the throwable's
            // message.
            override fun onFailure(call: Call<com.alvitra.app.BaseResponse>, t: Throwable) {
                btn.isEnabled = true
                btn.text = getString(R.string.buy_confirm_btn)
                Toast.makeText(this@BuyPointsActivity, getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
