package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MutedOffCallback(
    private val activity: HomeActivity
) : Callback<BaseResponse> {

    /**
     * Runs for every HTTP response; the toast appears even for error status codes.
     */
    override fun onResponse(
        c: Call<BaseResponse>,
        r: Response<BaseResponse>
    ) {
        Toast.makeText(
            activity,
            activity.getString(R.string.post_muted_off),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {
    }
}
