/*
 * Forwards a tap on the send button to LiveRoomActivity.onSendGiftClick, with everything the gift
 * dialog captured: etCustom, the balance text, the recipient row and targets, and the Ref holders
 * for combo count, gift and recipient.
 */
package com.alvitra.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are kept by reference, so values the handler changes persist between taps.
 */
internal class LiveRoomActivitySendGiftClickListener(
    private val etCustom: EditText,
    private val activity: LiveRoomActivity,
    private val comboTap: Ref.IntRef,
    private val selectedGift: Ref.ObjectRef<LiveGift>,
    private val btnSend: MaterialButton,
    private val tvBal: TextView,
    private val selectedRecId: Ref.IntRef,
    private val recRow: LinearLayout,
    private val targets: List<LiveMember>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveRoomActivity.onSendGiftClick(
            etCustom,
            activity,
            comboTap,
            selectedGift,
            btnSend,
            tvBal,
            selectedRecId,
            recRow,
            targets,
            view
        )
    }
}
