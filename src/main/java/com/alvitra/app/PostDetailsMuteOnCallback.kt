package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostDetailsMuteOnCallback(
    private val activity: PostDetailsActivity
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        // This shows only for successful HTTP responses, while error codes and failures stay silent.
        if (response.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.pd_notif_on), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
}
