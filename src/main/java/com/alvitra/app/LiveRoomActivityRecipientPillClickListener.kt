/*
 * Forwards a tap on a recipient pill to LiveRoomActivity.onRecipientPillClick, passing the tapped
 * member, the shared selected-recipient holder, the pill row, the target list and the tapped view.
 */
package com.alvitra.app

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class LiveRoomActivityRecipientPillClickListener(
    private val selectedRecId: Ref.IntRef,
    private val member: LiveMember,
    private val recRow: LinearLayout,
    private val targets: List<LiveMember>,
    private val activity: LiveRoomActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveRoomActivity.onRecipientPillClick(
            selectedRecId,
            member,
            recRow,
            targets,
            activity,
            view
        )
    }
}
