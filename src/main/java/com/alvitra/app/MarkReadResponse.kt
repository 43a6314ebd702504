/*
 * Holds a status string and a message string together as one immutable response value.
 */
package com.alvitra.app

data class MarkReadResponse(val status: String, val message: String)
