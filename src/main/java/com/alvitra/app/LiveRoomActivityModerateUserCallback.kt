/*
 * Applies the roster from a successful moderation reply, and shows a failure toast for error
 * statuses unless silent is true.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityModerateUserCallback(
    private val silent: Boolean,
    private val activity: LiveRoomActivity
) : Callback<LiveModerateResponse> {
    override fun onResponse(
        call: Call<LiveModerateResponse>,
        response: Response<LiveModerateResponse>
    ) {
        if (response.isSuccessful) {
            // A success with no body or no roster changes nothing.
            response.body()?.roster?.let { activity.applyRosterUpdate(it) }
        } else if (!silent) {
            Toast.makeText(activity, activity.getString(R.string.common_action_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A network failure shows nothing, even when silent is false.
     */
    override fun onFailure(
        call: Call<LiveModerateResponse>,
        t: Throwable
    ) {}
}
