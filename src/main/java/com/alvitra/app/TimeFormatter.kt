/*
 * Turns a UTC timestamp into a short relative label, or into a dd/MM/yyyy date once 30 days have
 * passed. Labels come from localized string resources when LocaleHelper has an app context, and
 * from fixed English text otherwise. Text that can't be parsed is returned unchanged.
 */
package com.alvitra.app

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeFormatter {
    fun formatRelativeTime(isoString: String?): String {
        if (isoString.isNullOrEmpty()) return ""
        return try {
            // Removes every Z and everything after the first dot, so fractional seconds don't
            // break the fixed pattern.
            val cleanString = isoString.replace("Z", "").substringBefore(".")
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(cleanString) ?: return isoString

            val now = System.currentTimeMillis()
            // A future timestamp gives a negative diff, which lands in the just-now branch.
            val diff = now - date.time
            val seconds = diff / 1000
            val minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24

            val ctx = com.alvitra.app.LocaleHelper.appContext
            if (ctx != null) {
                val lCtx = com.alvitra.app.LocaleHelper.localizedContext(ctx)
                when {
                    seconds < 60 -> lCtx.getString(R.string.time_just_now)
                    minutes < 60 -> lCtx.getString(R.string.time_mins_ago, minutes)
                    // Minutes from 60 to 119 all show the singular hour label; 90 minutes reads as
                    // one hour.
                    minutes < 120 -> lCtx.getString(R.string.time_hour_ago)
                    hours < 24 -> lCtx.getString(R.string.time_hours_ago, hours)
                    hours < 48 -> lCtx.getString(R.string.time_yesterday)
                    days < 7 -> lCtx.getString(R.string.time_days_ago, days)
                    // Integer division means 20 days shows as 2 weeks.
                    days < 30 -> lCtx.getString(R.string.time_weeks_ago, days / 7)
                    else -> {
                        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        outputFormat.format(date)
                    }
                }
            } else {
                // Fallback in English if context is not available
                when {
                    seconds < 60 -> "Just now"
                    minutes < 60 -> "${minutes}m"
                    minutes < 120 -> "1h"
                    hours < 24 -> "${hours}h"
                    hours < 48 -> "Yesterday"
                    days < 7 -> "${days}d"
                    days < 30 -> "${days / 7}w"
                    else -> {
                        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        outputFormat.format(date)
                    }
                }
            }
        } catch (e: Exception) {
            // A parse failure, or any other exception, falls back to the raw input.
            isoString
        }
    }
}
