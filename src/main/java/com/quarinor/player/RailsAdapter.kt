/*
 * Lists rails vertically, each row a title above its own horizontal list of cards. All rows share
 * one view pool. Each bind picks the card size from the rail's first item. Card clicks reach
 * onItem with the rail and the item's index.
 */
package com.quarinor.player

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Seção horizontal (trilho) com título + lista de cards. */
class RailsAdapter(private val rails: List<Rail>,
                   private val onItem: (Rail, Item, Int) -> Unit,
                   private val onLong: ((Item) -> Unit)? = null)
    : RecyclerView.Adapter<RailsAdapter.VH>() {

    /**
     * Shared by every nested horizontal list, so card views scrolled out of one rail can be reused
     * by another.
     */
    private val pool = RecyclerView.RecycledViewPool()

    class VH(val root: LinearLayout, val title: TextView, val list: RecyclerView) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val title = label(ctx, "", 17f, Col.TEXT, true).apply {
            setPadding(dp(ctx, 16), dp(ctx, 18), dp(ctx, 16), dp(ctx, 8))
        }
        root.addView(title, vlp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            setRecycledViewPool(pool)
            clipToPadding = false
            setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
            itemAnimator = null
        }
        root.addView(list, vlp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return VH(root, title, list)
    }

    override fun getItemCount() = rails.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = rails[position]
        val ctx = holder.root.context
        holder.title.text = r.title
        // A null item list becomes empty; first is then null and isLive false, so poster size
        // applies.
        val items = r.items ?: emptyList()
        val first = items.firstOrNull()
        val isLive = first?.kind == "live"
        // First item kind "live" gives 140×96 dp landscape cards; anything else gives 114×171 dp
        // portrait cards.
        val cardW = if (isLive) dp(ctx, 140) else dp(ctx, 114)
        val cardH = if (isLive) dp(ctx, 96) else dp(ctx, 171)
        // A fresh CardAdapter on each bind. indexOf returns the first equal item, so duplicates
        // report the earlier index.
        holder.list.adapter = CardAdapter(items, cardW, cardH, r.ranked,
            { it, _ -> onItem(r, it, items.indexOf(it)) },
            onLong)
    }
}
