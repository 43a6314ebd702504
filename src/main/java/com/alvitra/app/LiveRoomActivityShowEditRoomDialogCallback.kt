package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityShowEditRoomDialogCallback(
    private val activity: LiveRoomActivity
) : Callback<BaseResponse> {
    /**
     * The confirmation toast is shown for a successful reply; an error status or network failure shows nothing.
     */
    override fun onResponse(
        c: Call<BaseResponse>,
        resp: Response<BaseResponse>
    ) {
        if (resp.isSuccessful) Toast.makeText(activity, activity.getString(R.string.live_updated_ok), Toast.LENGTH_SHORT).show()
    }

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {}
}
