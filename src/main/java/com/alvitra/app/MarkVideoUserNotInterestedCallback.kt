/*
 * Shows a toast confirming that a not-interested mark was undone when the server reply succeeds;
 * it leaves the video list untouched, and errors and failures show nothing.
 */
package com.alvitra.app

import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** تأكيد التراجع عن "غير مهتم" (بدون إزالة الفيديو من القائمة). */
class MarkVideoUserNotInterestedCallback(
    private val activity: FullScreenVideoActivity,
) : Callback<BaseResponse> {
    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
        if (r.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.post_not_interested_undone), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(c: Call<BaseResponse>, t: Throwable) { }
}
