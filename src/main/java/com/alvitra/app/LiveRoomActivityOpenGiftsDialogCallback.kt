/*
 * Handles a gift-send reply. On success it refreshes the balance text, support summary, recipient
 * pills and combo label; otherwise it shows an insufficient-balance toast. The combo count, gift
 * and recipient are held in Ref holders, so changes made here reach other code holding the same
 * ones.
 */
package com.alvitra.app

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityOpenGiftsDialogCallback(
    private val btnSend: MaterialButton,
    private val tvBal: TextView,
    private val activity: LiveRoomActivity,
    private val comboTap: Ref.IntRef,
    private val selectedGift: Ref.ObjectRef<LiveGift>,
    private val recRow: LinearLayout,
    private val targets: List<LiveMember>,
    private val selectedRecId: Ref.IntRef
) : Callback<LiveSupportResponse> {
    override fun onResponse(
        call: Call<LiveSupportResponse>,
        response: Response<LiveSupportResponse>
    ) {
        // The button is re-enabled first, so any reply, good or bad, lets the user send again.
        btnSend.isEnabled = true
        val b = response.body()
        if (response.isSuccessful && b != null) {
            // Without a balance field, the old myScBalance is kept and shown again.
            b.sender_sc_balance?.toDouble()?.let { activity.myScBalance = it }
            tvBal.text = activity.getString(R.string.live_balance_fmt, activity.formatNum(activity.myScBalance))
            activity.applySupportSummary(b.support_summary)
            LiveRoomActivity.openGiftsDialogRenderRecPills(recRow, targets, selectedRecId, activity)
            // The count never falls below one more than the local value: local 2 and server 5 give
            // 5, and the button then shows 6.
            comboTap.element = max(comboTap.element + 1, b.combo_count)
            btnSend.text = activity.getString(R.string.live_send_combo_fmt, comboTap.element + 1, selectedGift.element.emoji)
        } else {
            Toast.makeText(activity, activity.getString(R.string.live_support_insufficient), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(
        call: Call<LiveSupportResponse>,
        t: Throwable
    ) { btnSend.isEnabled = true }
}
