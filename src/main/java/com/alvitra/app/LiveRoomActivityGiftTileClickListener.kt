/*
 * Forwards a tap on one gift tile, together with the gift, the send controls, the scroll view, the
 * grid and two selection holders captured at construction, to a handler called on the
 * LiveRoomActivity class.
 */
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
internal class LiveRoomActivityGiftTileClickListener(
    private val selectedGift: Ref.ObjectRef<*>,
    private val gift: LiveGift,
    private val etCustom: EditText,
    private val btnSend: MaterialButton,
    private val activity: LiveRoomActivity,
    private val scroll: ScrollView,
    private val selectedTile: Ref.ObjectRef<*>,
    private val grid: GridLayout
) : View.OnClickListener {
    /**
     * The tapped view may be null and is passed on last, unchecked.
     */
    override fun onClick(view: View?) {
        // The handler is called on the class rather than on an instance, so the activity is passed
        // in as an explicit argument.
        LiveRoomActivity.onGiftTileClick(
            selectedGift,
            gift,
            etCustom,
            btnSend,
            activity,
            scroll,
            selectedTile,
            grid,
            view
        )
    }
}
