/*
 * Calls the activity's leaveAndClose(true) once the request finishes, for any reply status and for
 * a network failure alike.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityConfirmHostEndCallback(
    private val activity: LiveRoomActivity
) : Callback<BaseResponse> {
    override fun onResponse(
        c: Call<BaseResponse>,
        r: Response<BaseResponse>
    ) {
        // Neither the status nor the body is read here.
        activity.leaveAndClose(true)
    }

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {
        activity.leaveAndClose(true)
    }
}
