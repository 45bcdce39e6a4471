/*
 * Shows a grid of cards for the rail stored in Session.gridRail, and closes at once when Session
 * has no rail or no source. A rail that already carries items is shown as it is. Otherwise the
 * items load in a coroutine: a "series" extra holds the show's Item as JSON and loads its
 * episodes, and without it the rail id is taken as a category of the "section" extra. A tap on a
 * card goes to openItem. The second callback toggles the item in Favs and reports the new state in
 * a toast.
 */
package com.quarinor.player

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Grade de uma categoria (Session.gridRail) ou dos episódios de uma série (extra "series"). */
class CategoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rail = Session.gridRail; val src = Session.source
        // Both values live only in the Session object, so a fresh process that reopens this screen
        // finds them null and leaves it rather than drawing an empty grid.
        if (rail == null || src == null) { finish(); return }
        val section = intent.getStringExtra("section") ?: "movie"
        val live = section == "live"

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Col.BG) }
        root.fitSystemBars()
        root.addView(label("‹  ${rail.title}", 18f, Col.TEXT, true).apply {
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { finish() }
        }, vlp(MATCH_PARENT, WRAP_CONTENT))
        val info = label("", 14f, Col.MUTED).apply { setPadding(dp(16), 0, dp(16), 0) }
        root.addView(info, vlp(MATCH_PARENT, WRAP_CONTENT))
        // Live channels use two wide columns and everything else uses three poster columns.
        val span = if (live) 2 else 3
        val grid = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@CategoryActivity, span) }
        root.addView(grid, vlp(MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Card size comes from the screen width. For example, 1080 px at density 2 with 3 columns
        // gives 360 - 16 = 344 px wide and 344 * 3 / 2 = 516 px tall; live gives 540 - 16 = 524
        // wide and 349 tall.
        val w = resources.displayMetrics.widthPixels / span - dp(8)
        fun show(items: List<Item>) {
            info.text = if (items.isEmpty()) "Nada para mostrar aqui." else ""
            grid.adapter = CardAdapter(items, w, if (live) w * 2 / 3 else w * 3 / 2, false,
                { item, _ -> openItem(this, item, items, rail.title) },
                { item ->
                    val nowFav = Favs.toggle(this, item)
                    Toast.makeText(this, if (nowFav) "Adicionado à Minha lista" else "Removido da Minha lista", Toast.LENGTH_SHORT).show()
                })
        }
        // The return skips the network load when the rail came with its items.
        rail.items?.let { show(it); return }
        info.text = "Carregando…"
        lifecycleScope.launch {
            // Cancellation is rethrown so that leaving the screen stops the load. Any other
            // failure is written into the info label in place of the grid text.
            try {
                val series = intent.getStringExtra("series")
                show(if (series != null) XtreamApi.episodes(src, Item.fromJson(JSONObject(series)))
                else XtreamApi.streams(src, section, rail.id))
            } catch (e: CancellationException) { throw e } catch (e: Exception) { showNoSignal(info, e) }
        }
    }
}
