/*
 * Wraps five captured values in a no-argument function whose invoke passes them unchanged to
 * HomeActivity.renderCategoryGrid and returns its result.
 */
package com.alvitra.app

import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class CategoryGridRenderer(val layout: GridLayout, val activity: AppCompatActivity, val chosenLabel: TextView, val clearButton: TextView, val selectedCategory: Ref.ObjectRef<*>) : () -> Any? {
  override fun invoke(): Any? {
    return HomeActivity.renderCategoryGrid(layout, activity, chosenLabel, clearButton, selectedCategory)
  }
}
