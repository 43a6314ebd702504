/*
 * Pairs an image upload's status string with the image URL it carries.
 */
package com.alvitra.app

data class UploadImageResponse(val status: String, val image_url: String)
