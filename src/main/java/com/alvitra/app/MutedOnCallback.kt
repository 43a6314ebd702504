package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MutedOnCallback(
    private val activity: HomeActivity
) : Callback<BaseResponse> {

    /**
     * Shown for any HTTP response, error codes included, since the status is not checked.
     */
    override fun onResponse(
        c: Call<BaseResponse>,
        r: Response<BaseResponse>
    ) {
        Toast.makeText(
            activity,
            activity.getString(R.string.post_muted_on),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {
    }
}
