/*
 * Handles the reply to a story report: on success it confirms with a toast and removes the group's
 * current story, otherwise it calls setPaused(false).
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ReportCallback(
    private val activity: StoryViewerActivity,
    private val group: StoryGroup
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (!response.isSuccessful) {
            // An error status and a network failure both only unpause, leaving the story in place.
            activity.setPaused(false)
            return
        }
        Toast.makeText(activity, activity.getString(R.string.sv_rep_ok), Toast.LENGTH_SHORT).show()
        activity.removeCurrentStory(group)
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        activity.setPaused(false)
    }
}
