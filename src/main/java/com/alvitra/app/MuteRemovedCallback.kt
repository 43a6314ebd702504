package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MuteRemovedCallback(
    private val activity: UserProfileActivity
) : Callback<BaseResponse> {
    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
        // Shows only for successful HTTP responses; error codes and network failures show nothing.
        if (r.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.post_muted_on), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
}
