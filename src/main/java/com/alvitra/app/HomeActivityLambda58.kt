/*
 * Wraps five captured values in a no-argument function whose invoke passes them unchanged to
 * HomeActivity.lambda58 and returns its result.
 */
package com.alvitra.app

import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class HomeActivityLambda58(val layout: GridLayout, val activity: AppCompatActivity, val firstView: TextView, val secondView: TextView, val ref: Ref.ObjectRef<*>) : () -> Any? {
  override fun invoke(): Any? {
    return HomeActivity.lambda58(layout, activity, firstView, secondView, ref)
  }
}
