package com.alvitra.app

/**
 * One admin message with its reply history. replies are in the order the server sends them.
 */
data class AdminMessageDetailResponse(
    val status: String = "success",
    val message: AdminMessageDetail = AdminMessageDetail(),
    val replies: List<AdminMessageReplyItem> = emptyList()
) {
    /** allow_reply decides whether the user may answer this message. */
    data class AdminMessageDetail(
        val title: String = "",
        val body: String = "",
        val allow_reply: Boolean = false
    )

    /** sender_type is "admin" for the admin's replies; sender_name may be null for the user's own. */
    data class AdminMessageReplyItem(
        val sender_type: String = "user",
        val sender_name: String? = null,
        val body: String = ""
    )
}
