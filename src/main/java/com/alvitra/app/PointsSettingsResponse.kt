/*
 * Pairs a status string with a single PointsSettings object.
 */
package com.alvitra.app

data class PointsSettingsResponse(val status: String, val settings: PointsSettings)
