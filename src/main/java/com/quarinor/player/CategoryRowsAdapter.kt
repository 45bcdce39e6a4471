/*
 * Adapts a list of Rail to one tappable text row each, and hands the tapped rail back through
 * onClick.
 */
package com.quarinor.player

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Linhas das categorias das abas Ao vivo / Filmes / Séries. */
class CategoryRowsAdapter(private val rails: List<Rail>, private val onClick: (Rail) -> Unit)
    : RecyclerView.Adapter<CategoryRowsAdapter.VH>() {

    class VH(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val c = parent.context
        return VH(label(c, "", 16f, Col.TEXT).apply {
            setPadding(dp(c, 20), dp(c, 14), dp(c, 20), dp(c, 14))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun getItemCount() = rails.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = rails[position]
        // The lock sign is only a mark. It shows when a parental PIN is set and the title matches
        // Parental.ADULT; asking for the PIN is left to the onClick handler.
        holder.title.text = (if (Parental.locked(r.title)) "🔒 " else "") + r.title + "  ›"
        // Personal rails are drawn in the accent colour.
        holder.title.setTextColor(if (r.personal) Col.ACCENT else Col.TEXT)
        // The listener is set again on every bind because recycled holders would otherwise keep
        // the previous rail.
        holder.title.setOnClickListener { onClick(r) }
    }
}
