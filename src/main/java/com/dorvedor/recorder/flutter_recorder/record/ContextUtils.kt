/*
 * Extension functions on any Context: dpToPx multiplies by the display density (16 dp at density
 * 2.0 gives 32 px), and getColorCompat resolves a color resource through ContextCompat.
 */
package com.dorvedor.recorder.flutter_recorder.record

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

fun Context.getColorCompat(@ColorRes colorRes: Int): Int {
  return ContextCompat.getColor(this, colorRes)
}
