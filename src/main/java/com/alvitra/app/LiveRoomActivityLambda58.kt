package com.alvitra.app

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

/**
 * Dialog button listener that passes the form views and the pressed button index to
 * onDialogFormConfirm unchanged.
 */
internal class LiveRoomActivityLambda58(
    private val activity: LiveRoomActivity,
    private val text: EditText,
    private val spinner: Spinner,
    private val box: CheckBox,
    private val box1: CheckBox
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        LiveRoomActivity.onDialogFormConfirm(
            activity,
            text,
            spinner,
            box,
            box1,
            dialog,
            which
        )
    }
}
