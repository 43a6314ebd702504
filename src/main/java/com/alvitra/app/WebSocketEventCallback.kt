package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The result of this call is deliberately ignored.
internal class WebSocketEventCallback : Callback<BaseResponse> {
    /**
     * Both outcomes do nothing, so a failed call is never reported.
     */
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {}
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
}
