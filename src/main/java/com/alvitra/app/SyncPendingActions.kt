/*
 * Replays the offline queue inside OfflineStore.syncLock, so two calls never work through it at
 * once. The queue is read once, and each action is sent with a blocking Retrofit call. The actions
 * still waiting are then written back, replacing the stored list.
 */
package com.alvitra.app

import android.content.Context
import java.io.IOException

/** Replays queued posts, comments, replies, and likes to the server. */
internal suspend fun syncPendingActions(context: Context): Int = synchronized(OfflineStore.syncLock) {
    val queue = OfflineStore.getPendingActions(context)
    // An empty queue returns 0 and leaves storage untouched.
    if (queue.isEmpty()) return 0
    val remaining = mutableListOf<PendingAction>()
    var synced = 0
    // This is set by the first IOException, 5xx code or server-unavailable code. After that, every
    // later action is kept unsent, so the queue keeps its order for the next run.
    var networkStopped = false
    for (action in queue) {
        if (networkStopped) {
            remaining.add(action)
            continue
        }
        try {
            // Each branch yields the HTTP status. Unknown types map to 200, so they count as
            // synced and leave the queue.
            val code = when (action.type) {
                "COMMENT" -> RetrofitClient.getInstance()
                    .addComment(
                        action.postId,
                        AddCommentRequest(action.userId, action.postId, action.content)
                    )
                    .execute()
                    .code()
                "REPLY" -> RetrofitClient.getInstance()
                    .replyComment(
                        action.parentCommentId,
                        ReplyCommentRequest(action.userId, action.content, action.parentCommentId)
                    )
                    .execute()
                    .code()
                "CREATE_POST" -> RetrofitClient.getInstance()
                    .createPost(CreatePostRequest(action.userId, action.content))
                    .execute()
                    .code()
                "LIKE" -> RetrofitClient.getInstance()
                    .toggleLike(action.postId, LikeRequest(action.userId, action.postId))
                    .execute()
                    .code()
                else -> 200
            }
            when {
                // For example, 201 counts as synced and 503 stops the run and keeps the action.
                // Any code that is not 2xx, not 5xx and not flagged by isServerUnavailableCode is
                // dropped for good.
                code in 200..299 -> synced++
                OfflineStore.isServerUnavailableCode(code) || code >= 500 -> {
                    networkStopped = true
                    remaining.add(action)
                }
                else -> { /* Other codes: the action is dropped */ }
            }
        } catch (e: IOException) {
            // Connection failures keep this action and every one after it.
            networkStopped = true
            remaining.add(action)
        } catch (e: Exception) {
            // Other errors: the action is dropped
        }
    }
    // Only the kept actions are saved, so synced and dropped ones disappear from storage.
    OfflineStore.savePendingActions(context, remaining)
    synced
}
