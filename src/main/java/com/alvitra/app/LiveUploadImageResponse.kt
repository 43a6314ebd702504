/*
 * Holds an image upload result; status defaults to "success" and the image URL to an empty string.
 */
package com.alvitra.app

data class LiveUploadImageResponse(
  val status: String = "success",
  val image_url: String = ""
)
