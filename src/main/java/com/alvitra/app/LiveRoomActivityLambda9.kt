package com.alvitra.app

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ScrollView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/**
 * Forwards a gift tile tap to onGiftTileClick; the two ObjectRefs are passed as mutable holders,
 * not as snapshot values.
 */
internal class LiveRoomActivityLambda9(
    private val ref: Ref.ObjectRef<*>,
    private val gift: LiveGift,
    private val text: EditText,
    private val button: MaterialButton,
    private val activity: LiveRoomActivity,
    private val scrollView: ScrollView,
    private val ref1: Ref.ObjectRef<*>,
    private val layout: GridLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveRoomActivity.onGiftTileClick(
            ref,
            gift,
            text,
            button,
            activity,
            scrollView,
            ref1,
            layout,
            view
        )
    }
}
