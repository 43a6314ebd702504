package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the view count the server returns for a story just viewed. The footer is refreshed only
 * while that story is still on screen.
 */
internal class StoryViewCallback(
    private val item: StoryItem,
    private val activity: StoryViewerActivity
) : Callback<StoryViewResponse> {

    override fun onResponse(call: Call<StoryViewResponse>, response: Response<StoryViewResponse>) {
        val resp = response.body()
        if (response.isSuccessful && resp != null) {
            item.views_count = resp.views_count
            if (activity.currentStory() === item) activity.updateFooterCounts(item)
        }
    }

    /**
     * The story is already marked viewed locally, so a failed request changes nothing.
     */
    override fun onFailure(call: Call<StoryViewResponse>, t: Throwable) { }
}
