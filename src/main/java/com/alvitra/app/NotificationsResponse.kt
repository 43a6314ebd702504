/*
 * Pairs a status string with a list of Notification values.
 */
package com.alvitra.app

data class NotificationsResponse(val status: String, val notifications: List<Notification>)
