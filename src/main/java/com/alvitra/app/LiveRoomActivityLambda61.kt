package com.alvitra.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/**
 * The Ref holders let onSendGiftClick change values that the enclosing scope also reads, which
 * plain captured values would not allow.
 */
internal class LiveRoomActivityLambda61(
    private val text: EditText,
    private val activity: LiveRoomActivity,
    private val ref: Ref.IntRef,
    private val ref1: Ref.ObjectRef<LiveGift>,
    private val button: MaterialButton,
    private val textView: TextView,
    private val ref2: Ref.IntRef,
    private val layout: LinearLayout,
    private val list: List<LiveMember>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveRoomActivity.onSendGiftClick(
            text,
            activity,
            ref,
            ref1,
            button,
            textView,
            ref2,
            layout,
            list,
            view
        )
    }
}
