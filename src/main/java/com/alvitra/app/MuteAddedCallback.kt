package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MuteAddedCallback(
    private val activity: UserProfileActivity
) : Callback<BaseResponse> {
    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
        // Runs for any HTTP response, successful or not; network failures show nothing.
        Toast.makeText(activity, activity.getString(R.string.post_muted_off), Toast.LENGTH_SHORT).show()
    }
    override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
}
