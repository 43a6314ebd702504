package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of deleting the story on screen. On success the story leaves its group, an emptied group
 * leaves the session, and the viewer moves on or closes; otherwise the story stays and playback
 * resumes.
 */
internal class DeleteStoryCallback(
    private val activity: StoryViewerActivity,
    private val group: StoryGroup
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (!response.isSuccessful) {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.common_action_failed_code, response.code())), Toast.LENGTH_SHORT).show()
            activity.setPaused(false)
            return
        }
        Toast.makeText(activity, activity.getString(R.string.sv_del_ok), Toast.LENGTH_SHORT).show()
        activity.removeCurrentStory(group)
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
        activity.setPaused(false)
    }
}
