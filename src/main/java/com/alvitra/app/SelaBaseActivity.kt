/*
 * Applies the active language to each activity's base context and window direction, and recreates
 * the activity on resume when the language changed after it was built.
 */
package com.alvitra.app

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Basis-Klasse für Activities.
 *
 * Überschreibt attachBaseContext() um die aktive Sprache anzuwenden
 * BEVOR Views inflated werden, und erzeugt die Activity bei einem
 * Sprachwechsel per recreate() neu.
 */
open class SelaBaseActivity : AppCompatActivity() {

    /**
     * Overwritten in attachBaseContext, which runs before onCreate, so onResume always compares
     * against the language the context was built with.
     */
    private var appliedLang: String = "ar"

    override fun attachBaseContext(newBase: Context) {
        // Sprache merken, mit der dieser Context aufgebaut wird
        appliedLang = LocaleHelper.getActiveLang(newBase)
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fensterrichtung vor super.onCreate anwenden
        LocaleHelper.applyWindowDirection(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Wenn die Sprache sich seit dem Aufbau der Activity geändert hat,
        // die aktuelle Activity per recreate() neu erstellen.
        val nowLang = LocaleHelper.getActiveLang(this)
        if (nowLang != appliedLang) {
            // recreate() runs attachBaseContext again, which picks up and records the new
            // language.
            recreate()
        } else {
            // ohne recreate() die Fensterrichtung erneut anwenden
            LocaleHelper.applyWindowDirection(this)
        }
    }
}
