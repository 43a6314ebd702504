/*
 * Accepts a request's reply or failure without acting on either, so the caller gets no result
 * back.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityLeaveAndCloseCallback : Callback<BaseResponse> {
    override fun onResponse(
        c: Call<BaseResponse>,
        r: Response<BaseResponse>
    ) {}

    override fun onFailure(
        c: Call<BaseResponse>,
        t: Throwable
    ) {}
}
