/*
 * Pairs an audio upload's status string with its audio URL; both are required.
 */
package com.alvitra.app

data class UploadAudioResponse(val status: String, val audio_url: String)
