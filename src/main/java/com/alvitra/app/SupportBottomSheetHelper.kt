/*
 * Builds a bottom sheet in code, then sends up to three independent requests: the recipient's name
 * when toUserName is null, the sender's wallet, and the gift catalogue. Each response fills in its
 * own views whenever it arrives. The local variables balance, selectedGift and tiles are captured
 * by the listeners and are the only state they share, and the gift tiles and the amount field keep
 * each other exclusive. Send validates the amount against the loaded balance and posts a
 * SupportRequest that carries either a gift id or an amount, never both.
 */
package com.alvitra.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Sends points to a user, for their profile (refType "user") or one of their posts (refType
 * "post"): either a gift from the support catalogue or a custom amount. The sender's points
 * balance is shown and checked before sending. When toUserName is null the name is fetched.
 */
object SupportBottomSheetHelper {

    /**
     * Sending to oneself is refused before any view is built or request is sent.
     */
    fun show(
        activity: AppCompatActivity,
        currentUserId: Int,
        targetUserId: Int,
        toUserName: String?,
        refType: String = "user",
        refId: Int? = null
    ) {
        if (currentUserId == targetUserId) {
            Toast.makeText(activity, activity.getString(R.string.sup_cannot_self), Toast.LENGTH_SHORT).show()
            return
        }
        // Multiplies dp values into pixels; for example, 20 dp at density 3.0 becomes 60 px.
        val dp = activity.resources.displayMetrics.density
        val dialog = BottomSheetDialog(activity)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (16 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }

        val tvTitle = TextView(activity).apply {
            // Shows a generic name until the profile fetch below replaces it.
            text = activity.getString(R.string.sup_to_fmt, toUserName ?: activity.getString(R.string.up_this_user))
            textSize = 18f
            setTextColor(Color.parseColor("#111827"))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        box.addView(tvTitle)

        val tvBalance = TextView(activity).apply {
            text = activity.getString(R.string.sup_bal_loading)
            textSize = 13f
            setTextColor(Color.parseColor("#6B7280"))
            setPadding(0, (4 * dp).toInt(), 0, (12 * dp).toInt())
        }
        box.addView(tvBalance)

        // Gift tiles wrap onto a new row after every four.
        val grid = GridLayout(activity).apply { columnCount = 4 }
        box.addView(grid)

        val etAmount = EditText(activity).apply {
            hint = activity.getString(R.string.sup_custom_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        box.addView(etAmount)

        val btnSend = MaterialButton(activity).apply { text = activity.getString(R.string.sup_send_default) }
        box.addView(btnSend, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        dialog.setContentView(ScrollView(activity).apply { addView(box) })

        // null until the wallet loads; the balance check is skipped until then and the server decides.
        var balance: Double? = null
        // Each tile is kept with its gift so paintTiles can restyle them all by comparing ids.
        var selectedGift: LiveGift? = null
        val tiles = mutableListOf<Pair<LiveGift, TextView>>()

        // The selected tile gets an amber fill and a thicker stroke; a gift colour that cannot be
        // parsed falls back to a fixed amber stroke.
        fun paintTiles() {
            tiles.forEach { (gift, tile) ->
                val on = gift.id == selectedGift?.id
                tile.background = GradientDrawable().apply {
                    cornerRadius = 18f
                    setColor(if (on) Color.parseColor("#FEF3C7") else Color.parseColor("#F9FAFB"))
                    setStroke(if (on) 4 else 2, try { Color.parseColor(gift.color) } catch (_: Exception) { Color.parseColor("#F59E0B") })
                }
            }
        }

        // The label follows this priority: a picked gift, then a positive typed amount, then the
        // default text.
        fun refreshSendLabel() {
            val gift = selectedGift
            val custom = etAmount.text.toString().trim().toDoubleOrNull()
            btnSend.text = when {
                gift != null -> activity.getString(R.string.sup_send_custom_fmt, "${gift.emoji} ${gift.cost}")
                custom != null && custom > 0 -> activity.getString(R.string.sup_send_custom_fmt, formatAmount(custom))
                else -> activity.getString(R.string.sup_send_default)
            }
        }

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing an amount drops a picked gift, so only one of the two is ever sent.
                if (!s.isNullOrBlank() && selectedGift != null) { selectedGift = null; paintTiles() }
                refreshSendLabel()
            }
        })

        if (toUserName == null) {
            RetrofitClient.instance.getPublicProfile(targetUserId, currentUserId).enqueue(object : Callback<PublicProfileResponse> {
                override fun onResponse(call: Call<PublicProfileResponse>, response: Response<PublicProfileResponse>) {
                    // A missing body or user keeps the placeholder; a blank display name falls
                    // back to the username, and if both are blank the title stays as it is.
                    val u = response.body()?.user ?: return
                    val name = u.display_name.ifBlank { u.username }
                    if (name.isNotBlank()) tvTitle.text = activity.getString(R.string.sup_to_fmt, name)
                }
                override fun onFailure(call: Call<PublicProfileResponse>, t: Throwable) {}
            })
        }

        RetrofitClient.instance.getPointsWallet(currentUserId).enqueue(object : Callback<PointsWalletResponse> {
            override fun onResponse(call: Call<PointsWalletResponse>, response: Response<PointsWalletResponse>) {
                val w = response.body() ?: return
                // A non-success response leaves balance null, so the send check is skipped.
                if (!response.isSuccessful) return
                balance = w.balance
                tvBalance.text = activity.getString(R.string.pts_your_bal_fmt, formatAmount(w.balance), w.currency_symbol)
            }
            override fun onFailure(call: Call<PointsWalletResponse>, t: Throwable) {}
        })

        RetrofitClient.instance.getSupportGifts().enqueue(object : Callback<LiveGiftsResponse> {
            override fun onResponse(call: Call<LiveGiftsResponse>, response: Response<LiveGiftsResponse>) {
                // Tiles are added once, in the order the server lists the gifts.
                val gifts = response.body()?.gifts ?: return
                gifts.forEach { gift ->
                    val tile = TextView(activity).apply {
                        text = "${gift.emoji}\n${gift.name}\n${gift.cost}"
                        gravity = Gravity.CENTER
                        textSize = 12f
                        setTextColor(Color.parseColor("#1F2937"))
                        setPadding((6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt())
                        setOnClickListener {
                            // Tapping the selected tile again deselects it.
                            selectedGift = if (selectedGift?.id == gift.id) null else gift
                            // Clearing the field fires afterTextChanged with blank text, which
                            // keeps the gift selected and only refreshes the label.
                            if (selectedGift != null) etAmount.text.clear()
                            paintTiles(); refreshSendLabel()
                        }
                    }
                    grid.addView(tile, GridLayout.LayoutParams().apply {
                        // Zero width with weight 1 gives every column the same width.
                        width = 0
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        setMargins((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
                    })
                    tiles.add(gift to tile)
                }
                paintTiles()
            }
            override fun onFailure(call: Call<LiveGiftsResponse>, t: Throwable) {}
        })

        btnSend.setOnClickListener {
            val gift = selectedGift
            // A gift's cost takes precedence over the typed amount; for example, a gift costing 50
            // sends 50.0 whatever the field holds.
            val amount = gift?.cost?.toDouble() ?: etAmount.text.toString().trim().toDoubleOrNull()
            if (amount == null || amount <= 0) {
                Toast.makeText(activity, activity.getString(R.string.sup_pick_valid), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bal = balance
            // For example, with a balance of 30 an amount of 50 is refused and the toast shows
            // "30".
            if (bal != null && amount > bal) {
                Toast.makeText(activity, activity.getString(R.string.sup_insufficient_fmt, formatAmount(bal)), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled so repeated taps cannot send twice; both callbacks enable it again.
            btnSend.isEnabled = false
            val req = SupportRequest(
                sender_id = currentUserId,
                receiver_id = targetUserId,
                amount = if (gift == null) amount else null,
                gift_id = gift?.id,
                reference_type = refType,
                reference_id = refId
            )
            RetrofitClient.instance.supportUser(req).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btnSend.isEnabled = true
                    if (response.isSuccessful) {
                        // `gift` and `amount` are the values captured when Send was tapped, not
                        // the current selection.
                        val msg = if (gift != null) activity.getString(R.string.sup_sent_gift_fmt, "${gift.emoji} ${gift.name}")
                        else activity.getString(R.string.sup_sent_pts_fmt, formatAmount(amount))
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    } else {
                        // The server's "detail" is shown when the error body is JSON.
                        val err = response.errorBody()?.string().orEmpty()
                        val msg = try { org.json.JSONObject(err).optString("detail", activity.getString(R.string.sup_fail)) }
                        catch (_: Exception) { activity.getString(R.string.sup_fail) }
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btnSend.isEnabled = true
                    Toast.makeText(activity, activity.getString(R.string.sup_fail), Toast.LENGTH_SHORT).show()
                }
            })
        }

        dialog.show()
    }

    /** 25.0 shows as "25", 12.5 as "12.50". */
    private fun formatAmount(v: Double): String =
        if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
}
