/*
 * Builds fixed-size poster cards for a RecyclerView entirely in code. onCreateViewHolder assembles
 * one FrameLayout per holder holding an image, a gradient caption, a progress track and fill, and
 * a rank badge. onBindViewHolder then resizes, restyles and fills those same views for each item.
 * Clicks report the item together with the holder's current adapter position, and long clicks are
 * consumed only when onLong is supplied.
 */
package com.quarinor.player

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/** Compact poster card with caption, optional progress bar and optional rank badge. */
class CardAdapter(
    private val items: List<Item>,
    private val w: Int,
    private val h: Int,
    private val ranked: Boolean = false,
    private val onClick: (Item, Int) -> Unit,
    private val onLong: ((Item) -> Unit)? = null
) : RecyclerView.Adapter<CardAdapter.VH>() {

    /**
     * Holds direct references to the built child views, so binding needs no view lookups.
     */
    class VH(val root: FrameLayout,
        val img: ImageView, val cap: TextView,
        val bar: View, val fill: View, val rank: TextView) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val c = parent.context
        val card = FrameLayout(c).apply {
            background = shape(c, Col.SURFACE, 10)
            // Clips the image and caption to the outline of the card's background shape.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            isClickable = true; isFocusable = true
        }
        val img = ImageView(c)
        card.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val cap = label(c, "", 11f, Col.TEXT, true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(c, 6), dp(c, 16), dp(c, 6), dp(c, 7))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0xDD000000.toInt()))
        }
        /**
         * Children draw in the order they are added: the image first, then the caption over it,
         * then the progress views, and the badge on top.
         */
        card.addView(cap, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // progress
        val bar = View(c).apply { setBackgroundColor(0x66FFFFFF) }
        card.addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, dp(c, 3), Gravity.BOTTOM))
        val fill = View(c).apply { setBackgroundColor(Col.ACCENT) }
        /**
         * The fill starts at zero width, and binding widens it from the item's progress.
         */
        card.addView(fill, FrameLayout.LayoutParams(0, dp(c, 3), Gravity.BOTTOM))
        val rank = label(c, "", 12f, Col.ON_ACCENT, true).apply {
            setPadding(dp(c, 7), dp(c, 2), dp(c, 7), dp(c, 2))
            background = shape(c, Col.ACCENT, 6)
        }
        card.addView(rank, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            setMargins(dp(c, 6), dp(c, 6), 0, 0) })
        card.layoutParams = RecyclerView.LayoutParams(w, h)
        return VH(card, img, cap, bar, fill, rank)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val item = items[pos]; val c = holder.root.context
        val lp = holder.root.layoutParams as RecyclerView.LayoutParams
        // Size and margins are reapplied on every bind, since the holder's layout params are
        // reused across items.
        lp.width = w; lp.height = h; lp.setMargins(dp(c, 4), dp(c, 2), dp(c, 4), dp(c, 2))
        // Live channels show the logo (contained, with padding) instead
        // of a cropped photo; other items stay center-cropped.
        val live = item.kind == "live"
        val pad = if (live) dp(c, 14) else 0
        holder.img.scaleType = if (live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        // The larger bottom padding lifts a live logo away from the caption that overlays the
        // bottom of the card.
        holder.img.setPadding(pad, pad, pad, if (live) dp(c, 28) else 0)
        Coil.imageLoader(holder.img.context).enqueue(
            ImageRequest.Builder(holder.img.context).data(item.logo.ifEmpty { null }).target(holder.img).crossfade(true).build())
        holder.cap.text = if (item.kind == "episode" && item.showTitle.isNotEmpty())
            "${item.showTitle}\n${item.meta}" else item.title
        if (item.progress > 0) {
            holder.bar.visibility = View.VISIBLE; holder.fill.visibility = View.VISIBLE
            val lpf = holder.fill.layoutParams as FrameLayout.LayoutParams
            // The multiplication happens before the integer division to keep precision. For
            // example, w=300 and progress 45 give 300*45/100 = 135 px, while progress 130 is
            // clamped to 100 and fills the full width.
            lpf.width = w * item.progress.coerceIn(0, 100) / 100
            holder.fill.layoutParams = lpf
        } else { holder.bar.visibility = View.GONE; holder.fill.visibility = View.GONE }
        holder.rank.visibility = if (ranked) View.VISIBLE else View.GONE
        // The badge number is one-based (position 0 shows "1") and is set even while the badge is
        // hidden.
        holder.rank.text = (pos + 1).toString()
        // The position is read at click time, so it reflects later list changes and can be
        // RecyclerView.NO_POSITION.
        holder.root.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
        // Returning false when there is no onLong leaves the long press unconsumed.
        holder.root.setOnLongClickListener { onLong?.invoke(item); onLong != null }
    }
}
