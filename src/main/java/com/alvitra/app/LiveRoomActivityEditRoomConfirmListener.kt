/*
 * Forwards a dialog button press to LiveRoomActivity.onDialogFormConfirm, along with the activity,
 * title field, privacy spinner and two checkboxes captured at construction.
 */
package com.alvitra.app

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

internal class LiveRoomActivityEditRoomConfirmListener(
    private val activity: LiveRoomActivity,
    private val etTitle: EditText,
    private val spPrivacy: Spinner,
    private val cbComments: CheckBox,
    private val cbImages: CheckBox
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        // The pressed button code is passed on without being checked here.
        LiveRoomActivity.onDialogFormConfirm(
            activity,
            etTitle,
            spPrivacy,
            cbComments,
            cbImages,
            dialog,
            which
        )
    }
}
