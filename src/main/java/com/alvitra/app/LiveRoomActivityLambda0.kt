package com.alvitra.app

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Click listener that holds its captured state and passes it, with the tapped view, to
 * onRecipientPillClick.
 */
internal class LiveRoomActivityLambda0(
    private val ref: Ref.IntRef,
    private val member: LiveMember,
    private val layout: LinearLayout,
    private val list: List<LiveMember>,
    private val activity: LiveRoomActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveRoomActivity.onRecipientPillClick(
            ref,
            member,
            layout,
            list,
            activity,
            view
        )
    }
}
