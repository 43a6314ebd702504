/*
 * Drives the wallet screens under Robolectric as a user would and reads the outcome back from the
 * test server over plain HTTP. Each test resets the server to its seed and signs Sara in before
 * opening any screen. walletController builds the wallet, open follows the intent a wallet button
 * sends to build the next screen, and waitUntil idles the paused main looper until server replies
 * have landed. Money checks go through balance, so each asserted number is a seed balance moved by
 * exactly the steps of that test. ShadowPdfDocument replaces the platform PDF writer in the
 * invoice test, so the printed page can be read back as text.
 */
package com.alvitra.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * The wallet (balances, transactions), transfers, receiving, top-ups, buying and selling points, points
 * history, invoices and the transaction PIN, run as Sara (id 1, PIN 1234; Omar, id 2, where a job needs him) against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletJobsTest {
    /**
     * Sara's session token, kept for the server calls a test makes on her behalf outside the app.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        // The reset must come before signIn, so that every test starts from the seeded balances:
        // 250000 SYP_V and 120 SC for Sara.
        startFresh()
        token = TestServer.signIn("sara@example.com", "Sara12345").session_token!!
        LocaleHelper.setRegisteredUserLang(appContext, "en")
    }

    @After
    fun tearDown() {
        // In-flight calls are drained while the screens are still alive, and only then is the
        // socket dropped, so no late callback reaches the next test.
        settleCalls()
        SelaWebSocketManager.disconnect()
    }

    // ── helpers ──────────────────────────────────────────────────────────────────
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The timeout message carries the last toast actually shown, so a failure shows what the app
     * said instead.
     */
    private fun awaitToast(s: String) = waitUntil(what = "toast '$s' (last: ${toast()})") { toast() == s }

    /**
     * setup() runs the activity through create, start and resume. Its data then arrives through
     * callbacks on the paused main looper, so the test waits until balance, public id and points
     * have all been filled in.
     */
    private fun walletController(): ActivityController<WalletActivity> {
        val c = Robolectric.buildActivity(WalletActivity::class.java, Intent(appContext, WalletActivity::class.java)).setup()
        waitUntil(what = "wallet") { listOf(R.id.tvWalletBalance, R.id.tvWalletPublicId, R.id.tvPointsBalance).all { c.get().text(it).isNotEmpty() } }
        return c
    }

    /** Taps a wallet button and opens the screen the wallet starts, from the intent it sent. */
    private fun <T : Activity> open(from: Activity, button: Int, cls: Class<T>): T {
        from.click(button)
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Lays a list out at phone size and returns the row at position i. */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 3000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the balance from the server, not from the screen. first throws if the user has no
     * wallet in that currency code. The server's string balance is parsed to Double, so 250000
     * comes back as 250000.0.
     */
    private fun balance(uid: Int, cur: String): Double {
        val w = TestServer.json("GET", "/api/wallet/all/$uid").getJSONArray("wallets")
        return (0 until w.length()).map { w.getJSONObject(it) }.first { it.getString("code") == cur }.getString("balance").toDouble()
    }

    /** The points trades the app sent, as the server saw their targets (path and query). */
    private fun tradeTargets() = TestServer.json("GET", "/_test/requests").getJSONArray("requests")
        .let { a -> (0 until a.length()).map { a.getString(it) } }.filter { it.startsWith("/api/points/buy") || it.startsWith("/api/points/sell") }

    /**
     * A raw login that does not persist a session, so the app stays signed in as Sara while the
     * test acts as Omar on the server.
     */
    private fun omarToken() = TestServer.json("POST", "/api/login", Gson().toJson(LoginRequest("omar@example.com", "Omar12345", "test")))
        .getString("session_token")

    /** Money sent without a PIN by a signed-in session (the server's plain transfer). */
    private fun plainTransfer(tok: String, from: Int, to: String, amount: Double) {
        // amount goes out as a JSON number and the currency is always SYP_V. A non-200 reply fails
        // the test at once, before any screen is checked.
        val body = JSONObject().put("sender_id", from).put("receiver_email", to).put("amount", amount).put("currency_code", "SYP_V")
        assertEquals(200, TestServer.call("POST", "/api/wallet/transfer", body.toString(), tok).first)
    }

    /**
     * primaryClip!! fails the test if nothing was copied. Only the first item's text is read.
     */
    private fun clipboard() = appContext.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Taps OK on whichever dialog opened last, so it must be called right after the action that
     * shows the dialog.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    // ─────────────────────────────────────────────────────────────────────────────
    @Test
    fun walletShowsBalancesPointsIdAndTransactions_andDeletesOne() {
        // Omar sends 500 before the wallet opens, so the first load shows 250000 + 500 = 250500,
        // printed with three decimals.
        plainTransfer(omarToken(), 2, "sara@example.com", 500.0)
        val w = walletController().get()
        assertEquals("250500.000 SYP_V", w.text(R.id.tvWalletBalance))
        assertEquals("120.0 SC", w.text(R.id.tvPointsBalance))
        assertEquals("10000001", w.text(R.id.tvWalletPublicId))
        // The seed gives Sara one other currency, USD, so exactly one card is built. Within it,
        // the first child row holds the amount as its second view.
        waitUntil(what = "currency cards") { w.findViewById<LinearLayout>(R.id.layoutAllCurrencies).childCount == 1 }
        val card = w.findViewById<LinearLayout>(R.id.layoutAllCurrencies).getChildAt(0) as android.view.ViewGroup
        assertEquals("40.000 USD", ((card.getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text.toString())

        val rv = w.findViewById<RecyclerView>(R.id.recyclerTransactions)
        // The only transaction is Omar's 500, shown as a received row that names him and carries a
        // plus sign.
        waitUntil(what = "transactions") { rv.adapter!!.itemCount == 1 }
        val row = rv.row(0)
        assertEquals(w.getString(R.string.tx_received), row.text(R.id.tvTxTitle))
        assertEquals(w.getString(R.string.tx_from_user_fmt, "Omar Haddad"), row.text(R.id.tvTxOther))
        assertEquals("+500.000 SYP_V", row.text(R.id.tvTxAmount))

        w.click(R.id.btnCopyWalletId)
        assertEquals("10000001", clipboard())
        // Asserted right after the click, without waiting, because copying the id involves no
        // server call.
        assertEquals(w.getString(R.string.wallet_id_copied), toast())

        // A long press asks for confirmation first. positive() confirms it, and the deletion then
        // goes to the server.
        row.performLongClick()
        positive()
        awaitToast(w.getString(R.string.wallet_deleted_toast))
        waitUntil(what = "empty list") { rv.adapter!!.itemCount == 0 && w.findViewById<View>(R.id.tvNoTransactions).visibility == View.VISIBLE }
        // The server reports zero transactions for Sara, while the balance check below shows the
        // 500 stayed in her wallet.
        assertEquals(0, TestServer.json("GET", "/api/wallet/1/transactions").getInt("count"))
        assertEquals(250500.0, balance(1, "SYP_V"), 0.0)   // deleting the row leaves the money
    }

    // ─────────────────────────────────────────────────────────────────────────────
    private fun transferScreen(w: Activity): TransferActivity {
        val t = open(w, R.id.btnWalletTransfer, TransferActivity::class.java)
        // The transfer screen prints the balance with four decimals, 250000.0000, unlike the
        // wallet's three. contains is used so the surrounding label text does not matter.
        waitUntil(what = "available balance") { t.text(R.id.tvTransferAvailableBalance).contains("250000.0000 SYP_V") }
        return t
    }

    @Test
    fun transferByEmailAndByPublicIdWithPin() {
        val wc = walletController()
        val w = wc.get()
        val t = transferScreen(w)
        t.type(R.id.etTransferEmail, "omar@example.com"); t.type(R.id.etTransferAmount, "1000"); t.type(R.id.etTransferPin, "1234")
        t.click(R.id.btnConfirmTransfer)
        // After a successful transfer the screen finishes itself. The server balances then show
        // 250000 − 1000 = 249000 for Sara and 76000 for Omar, who had 75000.
        waitUntil(what = "sent") { t.isFinishing }
        assertEquals(t.getString(R.string.tr_success_toast), toast())
        assertEquals(249000.0, balance(1, "SYP_V"), 0.0)
        assertEquals(76000.0, balance(2, "SYP_V"), 0.0)
        // Back on the wallet, the list (empty before) shows the transfer.
        wc.pause().resume()
        waitUntil(what = "sent row") { w.findViewById<RecyclerView>(R.id.recyclerTransactions).adapter!!.itemCount == 1 }

        // A new transfer screen reloads the balance, now 249000.0000, which shows the first
        // transfer was taken into account.
        val t2 = open(w, R.id.btnWalletTransfer, TransferActivity::class.java)
        waitUntil(what = "new balance") { t2.text(R.id.tvTransferAvailableBalance).contains("249000.0000 SYP_V") }
        val tabs = t2.findViewById<TabLayout>(R.id.tabsMethod)
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()   // the id tab's 8-character limit and number keyboard go with it
        // After going back to the email tab, the field must again accept ordinary text, so an
        // email can be typed and kept whole.
        assertEquals(InputType.TYPE_CLASS_TEXT, t2.findViewById<EditText>(R.id.etTransferEmail).inputType and InputType.TYPE_MASK_CLASS)
        t2.type(R.id.etTransferEmail, "omar@example.com")
        assertEquals("omar@example.com", t2.text(R.id.etTransferEmail))
        tabs.getTabAt(1)!!.select()
        // Tab 1 sends by public id: 10000003 is user 3. Sara goes from 249000 to 248500, and user
        // 3 from 10000 to 10500.
        t2.type(R.id.etTransferEmail, "10000003"); t2.type(R.id.etTransferAmount, "500"); t2.type(R.id.etTransferPin, "1234")
        t2.click(R.id.btnConfirmTransfer)
        waitUntil(what = "sent by id") { t2.isFinishing }
        assertEquals(248500.0, balance(1, "SYP_V"), 0.0)
        assertEquals(10500.0, balance(3, "SYP_V"), 0.0)
    }

    @Test
    fun transferRefusesMissingFieldsShortPinWrongPinUnknownUserAndTooLittleMoney() {
        val t = transferScreen(walletController().get())
        t.click(R.id.btnConfirmTransfer)
        // Checked without waiting, so the empty-field refusal is raised on the screen before any
        // request is sent.
        assertEquals(t.getString(R.string.tr_fill_all), toast())
        t.type(R.id.etTransferEmail, "omar@example.com"); t.type(R.id.etTransferAmount, "300000"); t.type(R.id.etTransferPin, "1234")
        t.click(R.id.btnConfirmTransfer)
        // 300000 exceeds the loaded 250000.0, so the screen refuses locally. The balance appears
        // in Double's own form, "250000.0".
        assertEquals(t.getString(R.string.tr_insufficient_fmt, "250000.0", "SYP_V"), toast())
        t.type(R.id.etTransferAmount, "1000"); t.type(R.id.etTransferPin, "12")
        t.click(R.id.btnConfirmTransfer)
        // A 2-digit PIN is refused locally, again with no server round trip.
        assertEquals(t.getString(R.string.tr_pin_4_digits), toast())
        t.type(R.id.etTransferPin, "9999")
        t.click(R.id.btnConfirmTransfer)
        // A well-formed but wrong PIN reaches the server, so this test waits for the server's
        // message instead of a string from the app's resources.
        awaitToast("Wrong PIN")
        t.type(R.id.etTransferEmail, "nobody@example.com"); t.type(R.id.etTransferPin, "1234")
        t.click(R.id.btnConfirmTransfer)
        awaitToast("No such user")
        // The money goes elsewhere while the screen is open: the server refuses what the screen still allowed.
        plainTransfer(token, 1, "omar@example.com", 249900.0)
        t.type(R.id.etTransferEmail, "omar@example.com")
        t.click(R.id.btnConfirmTransfer)
        // Sara now has 250000 − 249900 = 100 on the server, while the screen still holds the old
        // 250000 and lets 1000 through. The refusal text therefore comes from the server, the
        // screen stays open and nothing more moves: Omar holds 75000 + 249900 = 324900.
        awaitToast("Insufficient balance: you have 100 SYP_V")
        assertFalse(t.isFinishing)
        assertEquals(100.0, balance(1, "SYP_V"), 0.0)
        assertEquals(324900.0, balance(2, "SYP_V"), 0.0)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    @Test
    fun receiveShowsQrOfMyEmailAndCopiesIt() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val r = open(walletController().get(), R.id.btnWalletReceive, ReceiveActivity::class.java)
        assertEquals("sara@example.com", r.text(R.id.tvReceiveEmail))
        // The QR bitmap's pixels are copied into an int array and decoded with ZXing. The payload
        // must carry both Sara's email and her username.
        val bmp = (r.findViewById<ImageView>(R.id.imgQrCode).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals("sela://pay?email=sara@example.com&username=sara", qr)
        r.click(R.id.btnCopyEmail)
        assertEquals("sara@example.com", clipboard())
        // Copying is local, so the toast is checked right away.
        assertEquals(r.getString(R.string.recv_email_copied), toast())
    }

    // ─────────────────────────────────────────────────────────────────────────────
    @Test
    fun topUpWithReceiptWaitsForApprovalThenCredits() {
        val wc = walletController()
        val t = open(wc.get(), R.id.btnWalletTopup, TopupActivity::class.java)
        val methods = t.findViewById<LinearLayout>(R.id.layoutPaymentMethods)
        // The server's seed has one payment method, and the first text of its card is the name the
        // server gives it.
        waitUntil(what = "payment methods") { methods.childCount == 1 }
        assertEquals("حوالة مصرفية", ((methods.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString())
        assertEquals("SYP_V", t.text(R.id.spinnerCurrency))

        t.click(R.id.btnPickReceipt)
        // The receipt picker is an ACTION_PICK started for a result. The test serves a blank
        // 300×200 PNG under a content URI and hands that URI back as the picked image, and the
        // screen then uploads it.
        val pick = shadowOf(t).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(t.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        awaitToast(t.getString(R.string.topup_img_uploaded))

        t.type(R.id.etTopupAmount, "5000"); t.type(R.id.etTopupReference, "TRX-77")
        t.click(R.id.btnSubmitTopup)
        awaitToast("Request sent; your balance is credited once it is approved")
        // The first line of the newest request card in the list of my requests.
        val status = { a: Activity -> ((a.findViewById<LinearLayout>(R.id.layoutMyRequests).getChildAt(0) as? LinearLayout)?.getChildAt(0) as? TextView)?.text.toString() }
        waitUntil(what = "request listed") { status(t) == "5000.0 SYP_V - " + t.getString(R.string.topup_pending) }
        val req = TestServer.json("GET", "/api/topup/my-requests/1").getJSONArray("requests").getJSONObject(0)
        assertTrue(req.getString("receipt_url").contains("/uploads/"))
        // A pending request moves no money: Sara is still at 250000.
        assertEquals(250000.0, balance(1, "SYP_V"), 0.0)

        // The platform approves the request; the user comes back to the screens.
        assertEquals(200, TestServer.call("POST", "/_test/topup/${req.getInt("id")}/approve").first)
        val again = Robolectric.buildActivity(TopupActivity::class.java, t.intent).setup().get()
        waitUntil(what = "approved") { status(again) == "5000.0 SYP_V - " + t.getString(R.string.topup_approved) }
        wc.pause().resume()
        // Resuming the wallet reloads it: 250000 + 5000 = 255000.000 SYP_V.
        waitUntil(what = "credited balance") { wc.get().text(R.id.tvWalletBalance) == "255000.000 SYP_V" }
    }

    @Test
    fun topUpRefusesEmptyFieldsAndAZeroAmount() {
        val t = open(walletController().get(), R.id.btnWalletTopup, TopupActivity::class.java)
        waitUntil(what = "payment methods") { t.findViewById<LinearLayout>(R.id.layoutPaymentMethods).childCount == 1 }
        t.type(R.id.etTopupAmount, "5000")
        t.click(R.id.btnSubmitTopup)
        // With only an amount entered, the missing reference is refused on the screen, before any
        // request.
        assertEquals(t.getString(R.string.topup_fill_all), toast())
        t.type(R.id.etTopupAmount, "0"); t.type(R.id.etTopupReference, "TRX-1")
        t.click(R.id.btnSubmitTopup)
        // An amount of 0 passes the fill check but fails the amount check. The server list staying
        // empty shows neither attempt was sent.
        assertEquals(t.getString(R.string.tr_invalid_amt), toast())
        assertEquals(0, TestServer.json("GET", "/api/topup/my-requests/1").getJSONArray("requests").length())
    }

    // ────────────────────────────────────────────────────────────────────────
    @Test
    fun buyPointsWithCurrencyBalanceAndPin() {
        val b = open(walletController().get(), R.id.btnBuyPoints, BuyPointsActivity::class.java)
        // The buy rate shows four decimals, the balance Double's form. Both must be loaded before
        // typing, since the total below is computed from the rate.
        waitUntil(what = "rate and balance") { b.text(R.id.tvCurrentRate) == b.getString(R.string.pts_rate_fmt, "1160.2500", "SYP_V") &&
            b.text(R.id.tvYourBalance) == b.getString(R.string.pts_your_bal_fmt, "250000.0", "SYP_V") }
        b.type(R.id.etBuyAmount, "10")
        // The screen computes the total as amount × rate: 10 × 1160.25 = 11602.5, shown as
        // 11602.5000.
        assertEquals(b.getString(R.string.pts_total_cost_fmt, "11602.5000", "SYP_V"), b.text(R.id.tvTotalCost))
        b.type(R.id.etBuyPin, "1234")
        b.click(R.id.btnConfirmBuy)
        // The toast text comes from the server, which groups thousands (11,602.5). Afterwards SC
        // is 120 + 10 = 130 and SYP_V is 250000 − 11602.5 = 238397.5.
        awaitToast("Bought 10 points for 11,602.5 SYP_V")
        assertTrue(b.isFinishing)
        assertEquals(130.0, balance(1, "SC"), 0.0)
        assertEquals(238397.5, balance(1, "SYP_V"), 0.0)
        assertEquals(listOf("/api/points/buy?user_id=1&sc_amount=10.0"), tradeTargets())   // the PIN goes in the body only
    }

    @Test
    fun sellPointsForACurrencyWithPin() {
        val s = open(walletController().get(), R.id.btnSellPoints, SellPointsActivity::class.java)
        // The sell rate (1049.75) differs from the buy rate (1160.25), and the points balance must
        // have loaded before the amount is checked against it.
        waitUntil(what = "rate and points") { s.text(R.id.tvSellRate) == s.getString(R.string.pts_rate_fmt, "1049.7500", "SYP_V") &&
            s.text(R.id.tvYourPoints) == s.getString(R.string.pts_your_bal_fmt, "120.0", "SC") }
        s.type(R.id.etSellAmount, "20")
        // 20 × 1049.75 = 20995, so SYP_V becomes 250000 + 20995 = 270995 and SC becomes 120 − 20 =
        // 100.
        assertEquals(s.getString(R.string.pts_sell_total_fmt, "20995.0000", "SYP_V"), s.text(R.id.tvSellTotal))
        s.type(R.id.etSellPin, "1234")
        s.click(R.id.btnConfirmSell)
        awaitToast("Sold 20 points for 20,995 SYP_V")
        assertEquals(100.0, balance(1, "SC"), 0.0)
        assertEquals(270995.0, balance(1, "SYP_V"), 0.0)
        assertEquals(listOf("/api/points/sell?user_id=1&sc_amount=20.0"), tradeTargets())
    }

    @Test
    fun pointsTradesRefuseTooFewPointsShortPinMoreThanIHaveAndAWrongPin() {
        val w = walletController().get()
        val b = open(w, R.id.btnBuyPoints, BuyPointsActivity::class.java)
        b.click(R.id.btnConfirmBuy)
        // Nothing typed: the screen asks for at least one point, with no request sent.
        assertEquals(b.getString(R.string.pts_enter_min_1), toast())
        b.type(R.id.etBuyAmount, "5"); b.type(R.id.etBuyPin, "12")
        b.click(R.id.btnConfirmBuy)
        // The short-PIN message comes from the settings screen's string resource.
        assertEquals(b.getString(R.string.settings_pin_4_digits), toast())

        val s = open(w, R.id.btnSellPoints, SellPointsActivity::class.java)
        // Waiting for the 120 points matters here: the local check that refuses 500 compares
        // against that loaded value.
        waitUntil(what = "points") { s.text(R.id.tvYourPoints) == s.getString(R.string.pts_your_bal_fmt, "120.0", "SC") }
        s.type(R.id.etSellAmount, "500"); s.type(R.id.etSellPin, "1234")
        s.click(R.id.btnConfirmSell)
        assertEquals(s.getString(R.string.pts_insufficient_pts), toast())
        s.type(R.id.etSellAmount, "20"); s.type(R.id.etSellPin, "0000")
        s.click(R.id.btnConfirmSell)
        // A wrong PIN with a valid amount goes to the server and is refused there. Both balances
        // stay at their seed values.
        awaitToast("Wrong PIN")
        assertFalse(s.isFinishing)
        assertEquals(120.0, balance(1, "SC"), 0.0)
        assertEquals(250000.0, balance(1, "SYP_V"), 0.0)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    @Test
    fun pointsHistoryListsPurchasesAndSupport() {
        // Two movements are created directly on the server: Sara buys 10 SC, and Omar supports her
        // with 5.
        assertEquals(200, TestServer.call("POST", "/api/points/buy?user_id=1&sc_amount=10&pin=1234",
            JSONObject().put("pin", "1234").put("pay_currency", "SYP_V").toString(), token).first)
        assertEquals(200, TestServer.call("POST", "/api/points/support",
            JSONObject().put("sender_id", 2).put("receiver_id", 1).put("amount", 5).toString(), omarToken()).first)
        val p = open(walletController().get(), R.id.btnPointsTransactions, PointsTransactionsActivity::class.java)
        val rv = p.findViewById<RecyclerView>(R.id.recyclerPointsTx)
        waitUntil(what = "points history") { rv.adapter?.itemCount == 2 }
        // The newer entry, Omar's support, is row 0 and the purchase is row 1, so the history
        // lists the newest first. Both are credits and carry a plus sign.
        assertEquals(p.getString(R.string.ptx_support_user), rv.row(0).text(R.id.tvTxType))
        assertEquals("+5.0 ★", rv.row(0).text(R.id.tvTxAmount))
        assertEquals(p.getString(R.string.ptx_purchase), rv.row(1).text(R.id.tvTxType))
        assertEquals("+10.0 ★", rv.row(1).text(R.id.tvTxAmount))
        assertEquals(View.GONE, p.findViewById<View>(R.id.tvNoPointsTx).visibility)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    /**
     * Robolectric has no native PDF writer behind android.graphics.pdf.PdfDocument: this stand-in keeps the text
     * drawn on the page and writes it as the file's body, so a test can read what the app put on the page.
     */
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * Collects the text from every page in the order it was drawn. Nothing separates the
         * pages.
         */
        private val lines = mutableListOf<String>()

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            // Only the drawText(String, Float, Float, Paint) overload is captured. Text drawn
            // through another overload would not reach lines.
            val canvas = object : Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
            }
            // PdfDocument.Page has no public constructor, so it is built by reflection around the
            // recording canvas.
            return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(canvas, info)
        }

        @Implementation
        fun finishPage(page: PdfDocument.Page) {}

        @Implementation
        fun writeTo(out: OutputStream) = out.write(("%PDF-1.4\n" + lines.joinToString("\n") + "\n%%EOF\n").toByteArray())

        @Implementation
        fun close() {}
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun invoicesListSearchDetailPdfAndDelete() {
        // A PIN transfer from Sara makes invoice 1, then Omar's plain transfer makes invoice 2.
        // The list shows invoice 2 first, signed from Sara's side: +500 received, −700 sent.
        val out = JSONObject().put("sender_id", 1).put("receiver_email", "omar@example.com").put("amount", 700).put("pin", "1234")
        assertEquals(200, TestServer.call("POST", "/api/wallet/transfer-secure", out.toString(), token).first)   // invoice 1
        plainTransfer(omarToken(), 2, "sara@example.com", 500.0)                                                // invoice 2
        val inv = open(walletController().get(), R.id.btnInvoices, InvoicesActivity::class.java)
        val rv = inv.findViewById<RecyclerView>(R.id.recyclerInvoices)
        waitUntil(what = "invoices") { rv.adapter!!.itemCount == 2 }
        assertEquals(inv.getString(R.string.inv_num_fmt, 2), rv.row(0).text(R.id.tvInvoiceNumber))
        assertEquals("+500.0000 SYP_V", rv.row(0).text(R.id.tvInvoiceAmount))
        assertEquals("-700.0000 SYP_V", rv.row(1).text(R.id.tvInvoiceAmount))

        // Searching for number 1 narrows the list to that single invoice.
        inv.type(R.id.etSearchInvoice, "1")
        inv.click(R.id.btnSearchInvoice)
        waitUntil(what = "search result") { rv.adapter!!.itemCount == 1 && rv.row(0).text(R.id.tvInvoiceNumber) == inv.getString(R.string.inv_num_fmt, 1) }

        rv.row(0).performClick()
        val next = shadowOf(inv).nextStartedActivity
        // The row opens the details screen with the invoice id as the INVOICE_ID extra.
        assertEquals(1, next.getIntExtra("INVOICE_ID", -1))
        val d = Robolectric.buildActivity(InvoiceDetailsActivity::class.java, next).setup().get()
        waitUntil(what = "invoice detail") { d.text(R.id.tvInvoiceAmountDetails) == d.getString(R.string.inv_amt_fmt, "700.0000") }
        // Each party is shown with their display name and public id.
        assertEquals(d.getString(R.string.inv_from_id_fmt, "سارة أحمد", "10000001"), d.text(R.id.tvInvoiceSender))
        assertEquals(d.getString(R.string.inv_to_id_fmt, "Omar Haddad", "10000002"), d.text(R.id.tvInvoiceReceiver))
        assertEquals(d.getString(R.string.inv_curr_fmt, "SYP_V"), d.text(R.id.tvInvoiceCurrencyDetails))
        d.click(R.id.btnPrintInvoice)
        // The PDF is saved in the app's external Documents folder as invoice_<id>.pdf, and the
        // toast names that path.
        val pdf = File(d.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "invoice_1.pdf")
        assertEquals(d.getString(R.string.inv_pdf_saved_fmt, pdf.path), toast())
        val page = pdf.readText().lines()
        assertEquals("%PDF-1.4", page[0])
        // The seven lines after the header must be the invoice number followed by the texts on the
        // details screen, in this order, so the page mirrors the screen.
        assertEquals(listOf(d.getString(R.string.inv_num_fmt, 1), d.text(R.id.tvInvoiceDateDetails), d.text(R.id.tvInvoiceSender),
            d.text(R.id.tvInvoiceReceiver), d.text(R.id.tvInvoiceAmountDetails), d.text(R.id.tvInvoiceCurrencyDetails),
            d.text(R.id.tvInvoiceDescDetails)), page.subList(1, 8))

        // An empty search restores the full list.
        inv.type(R.id.etSearchInvoice, "")
        inv.click(R.id.btnSearchInvoice)
        waitUntil(what = "full list") { rv.adapter!!.itemCount == 2 }
        rv.row(0).performLongClick()   // invoice 2: the row asks, then the screen asks again
        // waitUntil { true } idles the main looper once, so the second confirmation dialog exists
        // before positive() taps it.
        positive(); waitUntil { true }; positive()
        awaitToast(inv.getString(R.string.inv_del_ok))
        waitUntil(what = "deleted") { rv.adapter!!.itemCount == 1 }
        // Sara's side keeps only invoice 1.
        assertEquals(1, TestServer.json("GET", "/api/invoices/1").getInt("count"))
        assertEquals(2, TestServer.json("GET", "/api/invoices/2").getInt("count"))   // the other side keeps its copy
    }

    @Test
    fun invoiceSearchRefusesTextAndShowsEmptyForAnUnknownNumber() {
        val inv = open(walletController().get(), R.id.btnInvoices, InvoicesActivity::class.java)
        // Sara has no invoices in this test, so the empty view shows once loading is done.
        waitUntil(what = "empty list") { inv.findViewById<View>(R.id.tvEmptyInvoices).visibility == View.VISIBLE }
        inv.type(R.id.etSearchInvoice, "abc")
        inv.click(R.id.btnSearchInvoice)
        // Non-numeric text is refused on the screen without a search request.
        assertEquals(inv.getString(R.string.inv_enter_valid_num), toast())
        // Id 99 does not exist: the details screen reports it and closes itself.
        val d = Robolectric.buildActivity(InvoiceDetailsActivity::class.java,
            Intent(inv, InvoiceDetailsActivity::class.java).putExtra("INVOICE_ID", 99)).setup().get()
        awaitToast(d.getString(R.string.inv_not_found))
        assertTrue(d.isFinishing)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    private fun pinDialog(s: SettingsActivity): Pair<AlertDialog, List<TextInputEditText>> {
        // Collects every TextInputEditText in the dialog in view-tree order. The tests take
        // fields[0] as the password and fields[1] as the PIN.
        s.click(R.id.btnSetPin)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return d to all(d.window!!.decorView).filterIsInstance<TextInputEditText>()
    }

    @Test
    fun setTransactionPinFromSettingsThenPayWithIt() {
        TestServer.signIn("omar@example.com", "Omar12345")   // Omar has a password and no PIN yet
        val s = Robolectric.buildActivity(SettingsActivity::class.java, Intent(appContext, SettingsActivity::class.java)).setup().get()
        val (d, fields) = pinDialog(s)
        assertEquals(s.getString(R.string.settings_set_pin_msg), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        fields[0].setText("Omar12345"); fields[1].setText("4321")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast(s.getString(R.string.settings_pin_set_ok))
        // The server now reports a PIN for Omar (id 2), and the buy below uses it: his SC goes
        // from 30 to 32.
        assertTrue(TestServer.json("GET", "/api/user/has-pin/2").getBoolean("has_pin"))

        val b = open(walletController().get(), R.id.btnBuyPoints, BuyPointsActivity::class.java)
        waitUntil(what = "rates") { b.text(R.id.tvCurrentRate) == b.getString(R.string.pts_rate_fmt, "1160.2500", "SYP_V") }
        b.type(R.id.etBuyAmount, "2"); b.type(R.id.etBuyPin, "4321")
        b.click(R.id.btnConfirmBuy)
        waitUntil(what = "bought") { b.isFinishing }
        assertEquals(32.0, balance(2, "SC"), 0.0)
    }

    @Test
    fun settingPinRefusesEmptyPasswordNonDigitPinAndAWrongPassword() {
        TestServer.signIn("omar@example.com", "Omar12345")
        val s = Robolectric.buildActivity(SettingsActivity::class.java, Intent(appContext, SettingsActivity::class.java)).setup().get()
        // Declared with var so that each refusal case can run on a freshly opened dialog.
        var (d, f) = pinDialog(s)
        f[1].setText("4321")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the looper once so the toast raised by the click is recorded before it is read.
        waitUntil { true }
        assertEquals(s.getString(R.string.settings_enter_pw), toast())
        pinDialog(s).let { (d2, f2) -> d = d2; f = f2 }
        f[0].setText("Omar12345"); f[1].setText("12a4")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals(s.getString(R.string.settings_pin_4_digits), toast())
        pinDialog(s).let { (d2, f2) -> d = d2; f = f2 }
        f[0].setText("wrong-password"); f[1].setText("4321")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast("The password is wrong")
        // None of the three attempts set a PIN: the server still reports none for Omar.
        assertFalse(TestServer.json("GET", "/api/user/has-pin/2").getBoolean("has_pin"))
    }
}
