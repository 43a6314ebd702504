/*
 * Lets the signed-in user send money from one of their currency wallets to a recipient identified
 * either by email or by a numeric ID. onCreate reads the stored user ID and wires the tab switch
 * that toggles the receiver field between the two modes. It then fetches the user's wallets to
 * fill a currency dropdown with funded currencies only. Choosing a currency fetches the wallets
 * again to refresh availableBalance, which the confirm handler checks along with the other inputs
 * before calling one of two transfer endpoints. On a successful reply the screen closes; otherwise
 * parseError turns the error body into a message.
 */
package com.alvitra.app

import android.os.Bundle
import android.text.InputFilter
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferActivity : SelaBaseActivity() {
    private lateinit var spinnerCurrency: MaterialAutoCompleteTextView
    private lateinit var tvAvailableBalance: TextView
    private lateinit var etEmail: TextInputEditText
    private lateinit var etAmount: TextInputEditText
    private lateinit var etPin: TextInputEditText
    /**
     * Starts at 0.0, so any positive amount fails the balance check until the first response from
     * updateAvailableBalance arrives.
     */
    private var availableBalance = 0.0
    /**
     * -1 means no stored user, and onCreate then closes the screen.
     */
    private var currentUserId = -1
    /**
     * Replaced by the first funded currency once loadAvailableCurrencies succeeds. It is sent with
     * both transfer requests and shown in the balance and insufficient-funds messages.
     */
    private var selectedCurrency = "SYP_V"
    /**
     * True while any tab other than the first is selected, and it decides which transfer endpoint
     * the confirm button calls.
     */
    private var useById = false
    /**
     * Its indices match the adapter positions, so the item click listener can map a position back
     * to a currency code.
     */
    private var availableCurrencies: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        currentUserId = getSharedPreferences("SelaPrefs", MODE_PRIVATE).getInt("USER_ID", -1)
        // The return matters because without it the rest of onCreate would bind views and start
        // network calls for user -1.
        if (currentUserId == -1) { finish(); return }
        findViewById<Toolbar>(R.id.toolbarTransfer).setNavigationOnClickListener { finish() }
        spinnerCurrency = findViewById(R.id.spinnerTransferCurrency)
        tvAvailableBalance = findViewById(R.id.tvTransferAvailableBalance)
        etEmail = findViewById(R.id.etTransferEmail)
        etAmount = findViewById(R.id.etTransferAmount)
        etPin = findViewById(R.id.etTransferPin)
        val btnConfirm = findViewById<MaterialButton>(R.id.btnConfirmTransfer)
        val tabs = findViewById<TabLayout>(R.id.tabsMethod)
        val layoutReceiver = findViewById<TextInputLayout>(R.id.layoutReceiver)
        // Tab 0 is email mode and every other position is ID mode. Each switch clears the field so
        // that text typed in one mode is never sent in the other.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) {
                    useById = false
                    layoutReceiver.hint = getString(R.string.tr_recv_email_hint)
                    etEmail.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    // The empty array removes the 8-character length filter that the ID tab
                    // installs.
                    etEmail.filters = arrayOf()
                    etEmail.text?.clear()
                } else {
                    useById = true
                    layoutReceiver.hint = getString(R.string.tr_recv_id_hint)
                    etEmail.inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    etEmail.filters = arrayOf(InputFilter.LengthFilter(8))
                    etEmail.text?.clear()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        loadAvailableCurrencies()
        btnConfirm.setOnClickListener {
            val receiver = etEmail.text.toString().trim()
            val amountStr = etAmount.text.toString().trim()
            // Spaces are removed anywhere in the PIN, not just at the ends, so "12 34" becomes
            // "1234" and passes the length check.
            val pin = etPin.text.toString().trim().replace(" ", "")
            // Checks run in this order: empty fields, then the amount's parse and sign, then the
            // balance, then the PIN length. The first check that fails shows a toast and stops the
            // click.
            if (receiver.isEmpty() || amountStr.isEmpty() || pin.isEmpty()) { Toast.makeText(this, getString(R.string.tr_fill_all), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val amount = amountStr.toDoubleOrNull()
            // Text such as "1,5" parses to null, and values such as "0" or "-3" fail the
            // positivity test.
            if (amount == null || amount <= 0) { Toast.makeText(this, getString(R.string.tr_invalid_amt), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // Example: with availableBalance 12.5 and an amount of 20, the toast reports 12.5 and
            // the selected currency. The balance here comes from a string template rather than the
            // four-decimal format.
            if (amount > availableBalance) { Toast.makeText(this, getString(R.string.tr_insufficient_fmt, "$availableBalance", selectedCurrency), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (pin.length != 4) { Toast.makeText(this, getString(R.string.tr_pin_4_digits), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (useById) performTransferById(receiver, amount, pin) else performTransfer(receiver, amount, pin)
        }
    }

    /**
     * Fetches the user's wallets asynchronously and, on a successful reply, fills the dropdown and
     * selects its first entry, which then triggers a balance refresh.
     */
    private fun loadAvailableCurrencies() {
        RetrofitClient.getInstance().getAllWallets(currentUserId).enqueue(object : Callback<AllWalletsResponse> {
            override fun onResponse(call: Call<AllWalletsResponse>, response: Response<AllWalletsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    // Only currencies with a positive balance can be sent
                    val currenciesWithBalance = response.body()!!.wallets.filter { (it.balance.toDoubleOrNull() ?: 0.0) > 0 }.map { it.code }
                    // When no wallet has a positive balance, the screen closes after a long toast
                    // and nothing else is set.
                    if (currenciesWithBalance.isEmpty()) { Toast.makeText(this@TransferActivity, getString(R.string.tr_no_currency_bal), Toast.LENGTH_LONG).show(); finish(); return }
                    availableCurrencies = currenciesWithBalance
                    val adapter = ArrayAdapter(this@TransferActivity, android.R.layout.simple_dropdown_item_1line, availableCurrencies)
                    spinnerCurrency.setAdapter(adapter)
                    // Threshold 0 lets the dropdown show the full list without the user typing
                    // anything.
                    spinnerCurrency.threshold = 0
                    // Passing false shows the code without filtering the adapter, so every funded
                    // currency stays in the dropdown.
                    spinnerCurrency.setText(availableCurrencies[0], false)
                    selectedCurrency = availableCurrencies[0]
                    updateAvailableBalance()
                    // This listener is attached only after the list is loaded, so position always
                    // indexes into availableCurrencies.
                    spinnerCurrency.setOnItemClickListener { _, _, position, _ -> selectedCurrency = availableCurrencies[position]; updateAvailableBalance() }
                }
            }
            // On a connection failure the dropdown stays empty and availableBalance keeps its
            // current value.
            override fun onFailure(call: Call<AllWalletsResponse>, t: Throwable) { Toast.makeText(this@TransferActivity, getString(R.string.tr_conn_fail), Toast.LENGTH_SHORT).show() }
        })
    }

    /**
     * Fetches all wallets again and looks up selectedCurrency as it stands when the reply arrives.
     * A missing wallet or an unparsable balance gives 0.0. Locale.US forces a period with four
     * decimal places, so 3.5 is shown as "3.5000".
     */
    private fun updateAvailableBalance() {
        RetrofitClient.getInstance().getAllWallets(currentUserId).enqueue(object : Callback<AllWalletsResponse> {
            override fun onResponse(call: Call<AllWalletsResponse>, response: Response<AllWalletsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val wallet = response.body()!!.wallets.find { it.code == selectedCurrency }
                    availableBalance = wallet?.balance?.toDoubleOrNull() ?: 0.0
                    tvAvailableBalance.text = getString(R.string.tr_avail_bal_fmt, String.format(Locale.US, "%.4f", availableBalance), selectedCurrency)
                }
            }
            // On failure the previous balance and label are left unchanged.
            override fun onFailure(call: Call<AllWalletsResponse>, t: Throwable) {}
        })
    }

    /**
     * The button is disabled and relabelled until one of the callbacks restores it, which blocks
     * repeat submits while the request is in flight. Success needs both a 2xx status and a
     * non-null body.
     */
    private fun performTransfer(email: String, amount: Double, pin: String) {
        val btn = findViewById<MaterialButton>(R.id.btnConfirmTransfer)
        btn.isEnabled = false; btn.text = getString(R.string.tr_transferring)
        RetrofitClient.getInstance().transferSecure(TransferSecureRequest(currentUserId, email, amount, pin, selectedCurrency))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btn.isEnabled = true; btn.text = getString(R.string.tr_confirm_btn)
                    if (response.isSuccessful && response.body() != null) { Toast.makeText(this@TransferActivity, getString(R.string.tr_success_toast), Toast.LENGTH_LONG).show(); finish() }
                    else { val err = parseError(response.errorBody()?.string() ?: ""); Toast.makeText(this@TransferActivity, err, Toast.LENGTH_LONG).show() }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btn.isEnabled = true; btn.text = getString(R.string.tr_confirm_btn)
                    Toast.makeText(this@TransferActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Same flow as performTransfer but against the ID endpoint, with the ID passed as text.
     * Success here depends only on a 2xx status.
     */
    private fun performTransferById(publicId: String, amount: Double, pin: String) {
        val btn = findViewById<MaterialButton>(R.id.btnConfirmTransfer)
        btn.isEnabled = false; btn.text = getString(R.string.tr_transferring)
        RetrofitClient.getInstance().transferById(TransferByIdRequest(currentUserId, publicId, amount, pin, selectedCurrency))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btn.isEnabled = true; btn.text = getString(R.string.tr_confirm_btn)
                    if (response.isSuccessful) { Toast.makeText(this@TransferActivity, getString(R.string.tr_success_toast), Toast.LENGTH_LONG).show(); finish() }
                    else { val err = parseError(response.errorBody()?.string() ?: ""); Toast.makeText(this@TransferActivity, err, Toast.LENGTH_LONG).show() }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btn.isEnabled = true; btn.text = getString(R.string.tr_confirm_btn)
                    Toast.makeText(this@TransferActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Reads "detail" from a JSON error body. A string is returned as it is. A non-empty array
     * yields its first element's "msg", or the short error if that is absent, and an empty array
     * also gives the short error. Any other type or a missing key gives the generic error, and a
     * body that is not a JSON object throws and gives the generic error too. Example:
     * {"detail":[{"msg":"x"}]} gives "x".
     */
    private fun parseError(bodyStr: String): String {
        return try {
            val detail = JSONObject(bodyStr).opt("detail")
            when (detail) {
                is String -> detail
                is JSONArray -> if (detail.length() > 0) detail.getJSONObject(0).optString("msg", getString(R.string.tr_err_short)) else getString(R.string.tr_err_short)
                else -> getString(R.string.tr_err_generic)
            }
        } catch (e: Exception) { getString(R.string.tr_err_generic) }
    }
}
