/*
 * Pairs a status string with the list of top-up requests it carries.
 */
package com.alvitra.app

data class TopupRequestsListResponse(
    val status: String,
    val requests: List<TopupRequestItem>
)
