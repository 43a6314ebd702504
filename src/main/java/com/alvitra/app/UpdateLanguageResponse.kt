/*
 * Holds a status and language pair, defaulting to success and ar.
 */
package com.alvitra.app

data class UpdateLanguageResponse(
    val status: String = "success",
    val lang: String = "ar"
)
