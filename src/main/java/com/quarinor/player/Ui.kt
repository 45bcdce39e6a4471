/*
 * Provides helpers for building views in code: dark theme colours, dp conversion, text labels,
 * LinearLayout params, rounded backgrounds, padding for system bars, a loading view and the text
 * shown when a load fails.
 */
package com.quarinor.player

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Cores do tema escuro (ARGB). */
object Col {
    val BG = 0xFF0E1116.toInt()
    val SURFACE = 0xFF1C222B.toInt()
    val ACCENT = 0xFFFFB020.toInt()
    val TEXT = 0xFFF2F4F7.toInt()
    val MUTED = 0xFF98A2B3.toInt()
    val ON_ACCENT = 0xFF101010.toInt()
}

/**
 * The result is truncated. For example, 16 dp at density 2.75 is 44.0 and gives 44 px.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
/**
 * The JVM name keeps this from clashing with the extension above, which compiles to the same
 * (Context, int) signature.
 */
@JvmName("dpOf") fun dp(c: Context, v: Int) = c.dp(v)

/**
 * textSize set this way is in sp.
 */
fun Context.label(text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    this.text = text; textSize = sp; setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}
/**
 * Renamed on the JVM for the same reason as dpOf.
 */
@JvmName("labelOf") fun label(c: Context, text: String, sp: Float, color: Int, bold: Boolean = false) = c.label(text, sp, color, bold)

/**
 * Width, height and an optional weight. A weight of 1f with height 0 makes the view take up the
 * remaining space.
 */
fun vlp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

fun shape(c: Context, color: Int, radiusDp: Int) = GradientDrawable().apply {
    // The corner radius is given in dp and converted to px.
    setColor(color); cornerRadius = c.dp(radiusDp).toFloat()
}

/** Afasta o conteúdo das barras do sistema. */
fun View.fitSystemBars() = ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
    val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    // The view's whole padding is replaced by the bar insets, so padding set earlier is lost once
    // insets arrive. The insets are returned unconsumed, so child views still receive them.
    v.setPadding(b.left, b.top, b.right, b.bottom); insets
}

/** Tela de carregamento: roda + texto. */
fun skeletonView(ctx: Context, text: String) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
    addView(ProgressBar(ctx))
    addView(ctx.label(text, 14f, Col.MUTED).apply { setPadding(0, ctx.dp(12), 0, 0) })
}

/**
 * Net.friendly supplies the reason that follows the fixed prefix.
 */
fun showNoSignal(tv: TextView, e: Throwable) { tv.text = "Sem sinal por aqui. ${Net.friendly(e)}" }
fun clearNoSignal(tv: TextView) { tv.text = "" }
