/*
 * Turns an ISO-8601 publish time into English relative text.
 */
package tv.briratec.app.util

import java.time.Duration
import java.time.Instant

/** Turns a video's ISO-8601 publish time into "5 minutes ago" style text. */
object RelativeTimeFormatter {
    /** An empty string when the date is missing or unreadable; a future date counts as now. */
    fun format(isoDate: String?, language: String): String {
        // Missing or unparseable input returns "" before any arithmetic runs.
        val published = isoDate?.let { runCatching { Instant.parse(it.trim()) }.getOrNull() } ?: return ""
        // A future date gives negative seconds, which fall into "just now".
        val seconds = Duration.between(published, Instant.now()).seconds
        return when {
            seconds < 60 -> "just now"
            // Each bucket divides with integer division, so 5,400 seconds (90 minutes) falls in
            // the next bucket and gives "1 hour ago".
            seconds < 3_600 -> ago(seconds / 60, "minute")
            seconds < 86_400 -> ago(seconds / 3_600, "hour")
            seconds < 7 * 86_400 -> ago(seconds / 86_400, "day")
            // 29 days gives 29 / 7 = 4, so "4 weeks ago".
            seconds < 30 * 86_400 -> ago(seconds / (7 * 86_400), "week")
            // 45 days gives 45 / 30 = 1, so "1 month ago", and months run up to 12 before years
            // start.
            seconds < 365 * 86_400 -> ago(seconds / (30 * 86_400), "month")
            else -> ago(seconds / (365 * 86_400), "year")
        }
    }

    /**
     * A count of exactly 1 keeps the unit singular, and every other count adds "s".
     */
    private fun ago(count: Long, unit: String) = if (count == 1L) "1 $unit ago" else "$count ${unit}s ago"
}
