/*
 * Describes one currency; symbol may be null, and is_system is an Int rather than a Boolean.
 */
package com.alvitra.app

data class Currency(
    val code: String,
    val name: String,
    val symbol: String?,
    val is_system: Int
)
