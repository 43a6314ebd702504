/*
 * Pairs a receipt upload's status with the URL of its image.
 */
package com.alvitra.app

data class UploadReceiptResponse(val status: String, val image_url: String)
