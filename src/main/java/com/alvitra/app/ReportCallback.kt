package com.alvitra.app

import android.app.Activity
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ReportCallback(
    private val activity: StoryViewerActivity,
    private val group: StoryGroup
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        Toast.makeText(activity, activity.getString(R.string.sv_rep_ok), Toast.LENGTH_SHORT).show()
        // Must run before the clamps below, which size the indices against the shortened list.
        group.stories.removeAt(activity.storyIdx)
        activity.setResult(Activity.RESULT_OK)

        // Drop the group once its last story is gone, then clamp the indices to what is left
        if (group.stories.isEmpty()) {
            StorySessionStore.groups.removeAt(activity.groupIdx)
            if (StorySessionStore.groups.isEmpty()) {
                activity.finish()
            } else {
                // Removing the last group leaves groupIdx past the end. For example, groupIdx 2
                // with 2 groups left becomes 1.
                activity.groupIdx = activity.groupIdx.coerceAtMost(StorySessionStore.groups.size - 1)
                activity.storyIdx = 0
                activity.renderCurrentStory()
            }
        } else {
            activity.storyIdx = activity.storyIdx.coerceAtMost(group.stories.size - 1)
            activity.renderCurrentStory()
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        // On failure the story stays in place and the viewer is unpaused.
        activity.setPaused(false)
    }
}
