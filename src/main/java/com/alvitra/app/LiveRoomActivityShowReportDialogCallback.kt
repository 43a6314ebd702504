package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The request is kept so that a failed send can be queued; a success only shows a toast.
 */
internal class LiveRoomActivityShowReportDialogCallback(
    private val activity: LiveRoomActivity,
    private val req: LiveReportRequest
) : Callback<BaseResponse> {
    override fun onResponse(
        c: Call<BaseResponse>,
        r: Response<BaseResponse>
    ) {
        when {
            r.isSuccessful -> Toast.makeText(activity, activity.getString(R.string.live_rep_sent), Toast.LENGTH_SHORT).show()
            // Keep the report so it can be sent again later
            OfflineStore.isServerUnavailableCode(r.code()) -> activity.queuePendingReport(activity.roomId, req)
            else -> Toast.makeText(activity, activity.getString(R.string.common_err_code, r.code()), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {
        // Keep the report so it can be sent again later
        activity.queuePendingReport(activity.roomId, req)
    }
}
