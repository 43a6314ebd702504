/*
 * One emoji and the number of reactions that used it, defaulting to a heart with zero.
 */
package com.alvitra.app

data class StoryReactionSummary(
    val emoji: String = "❤️",
    val count: Int = 0
)
