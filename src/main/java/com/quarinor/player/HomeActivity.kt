/*
 * Builds the home screen in code: a top bar, a list body with loading and empty overlays, and a
 * bottom tab bar, then fills the list for whichever tab is selected. Xtream sources get four fixed
 * tabs, and each tab's rails are loaded the first time it is opened. Other sources get their tabs
 * from Session.m3uCategories, which are split and put into the cache before the first tab is
 * selected. selectTab is the one switch point: it cancels any pending load and serves the tab from
 * the cache or launches a coroutine. Personal rails are never cached; they are rebuilt from local
 * stores on every render, so onResume and toggleFav simply re-render from the cache.
 */
package com.quarinor.player

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Início. Abas (Início / Ao vivo / Filmes / Séries) abaixo de uma lista vertical de faixas
 * ([RecyclerView]). Aba "Início" mostra as vitrines curadas; as outras abas mostram as categorias
 * da sua seção, com os favoritos no topo.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Created on first access; it is only passed to PanelApi.home inside loadHome.
     */
    private val store by lazy { Store(this) }
    /**
     * Assigned at the start of onCreate; if Session.source is null the activity finishes before
     * anything else reads it.
     */
    private lateinit var src: Source

    private data class Tab(val id: String, val label: String, val icon: String)
    /**
     * Can shrink at runtime, because loadHome drops the "home" tab, so code that reads
     * tabs[tabIndex] later goes through getOrNull.
     */
    private var tabs: List<Tab> = emptyList()
    private var tabIndex = 0

    private lateinit var nav: LinearLayout
    private val navViews = mutableListOf<TextView>()
    private lateinit var list: RecyclerView
    private lateinit var spinner: View
    private lateinit var empty: TextView
    /**
     * Holds only the latest tab load; selectTab cancels it before it starts another.
     */
    private var job: Job? = null
    /**
     * onResume also runs right after onCreate, so this flag makes the first call skip rebuilding
     * the adapter that was just set.
     */
    private var resumedOnce = false
    /**
     * Holds only base or category rails per tab id; "Continuar assistindo", "Minha lista" and
     * favourites rails are added at render time.
     */
    private val cache = HashMap<String, List<Rail>>() // "home","live","movie","series"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return stops onCreate before any view is built or setContentView is called.
        src = Session.source ?: run { finish(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Col.BG)
        }
        root.fitSystemBars()

        // Topo: nome do app + busca + sair
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(6), dp(4))
            addView(label(intent.getStringExtra("appName") ?: getString(R.string.app_name), 20f, Col.ACCENT, true),
                vlp(0, WRAP_CONTENT, 1f))
            addView(label("🔍", 20f, Col.TEXT).apply {
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setOnClickListener { startActivity(Intent(this@HomeActivity, SearchActivity::class.java)) }
            }, vlp(WRAP_CONTENT, WRAP_CONTENT))
            addView(label("👤", 20f, Col.TEXT).apply {
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setOnClickListener { finish() }   // volta ao seletor de perfis
            }, vlp(WRAP_CONTENT, WRAP_CONTENT))
        }, vlp(MATCH_PARENT, WRAP_CONTENT))

        // Lista de faixas + estados
        val body = FrameLayout(this)
        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            itemAnimator = null
            clipToPadding = false
            setPadding(0, 0, 0, dp(8))
        }
        body.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        spinner = skeletonView(this, "Preparando o seu início…").apply { visibility = View.GONE }
        body.addView(spinner, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        empty = label("", 14f, Col.MUTED).apply {
            gravity = Gravity.CENTER; setPadding(dp(32), 0, dp(32), 0)
        }
        body.addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        // Height 0 with weight 1 makes the body fill the space between the top bar and the tab
        // bar.
        root.addView(body, vlp(MATCH_PARENT, 0, 1f))

        nav = LinearLayout(this).apply { setBackgroundColor(Col.SURFACE) }
        root.addView(nav, vlp(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)

        // Abas: M3U ganha "Início" com carrosséis curados de TODOS os itens
        tabs = if (src.type == "xtream")
            listOf(Tab("home", "Início", "⌂"), Tab("live", "Ao vivo", "▶"),
                Tab("movie", "Filmes", "🎬"), Tab("series", "Séries", "📺"))
        else {
            // Categoria com maioria de filmes → "Filmes"; o resto → "Ao vivo".
            val (vod, live) = Session.m3uCategories.partition { c ->
                c.items.orEmpty().count { it.kind == "movie" } * 2 > (c.items?.size ?: 0)
            }
            // The partition above sends a category to "movie" when more than half its items are
            // movies: 3 of 5 gives 6 > 5, so movie; 2 of 4 gives 4 > 4, so live; an empty category
            // gives 0 > 0, so live. M3U rails carry their items, so selectTab serves these tabs
            // straight from the cache.
            if (live.isNotEmpty()) cache["live"] = live.map { Rail(it.name, it.id, it.items) }
            if (vod.isNotEmpty()) cache["movie"] = vod.map { Rail(it.name, it.id, it.items) }
            // Início = vitrines curadas com os itens de filmes e os do resto.
            val homeRails = HomeRails.buildM3u(vod.flatMap { it.items.orEmpty() }, live.flatMap { it.items.orEmpty() })
            if (homeRails.isNotEmpty()) cache["home"] = homeRails
            // Only non-empty groups get a tab and M3U never gets "Séries"; if every group is
            // empty, tabs is empty and selectTab(0) returns on its index check.
            buildList {
                if (homeRails.isNotEmpty()) add(Tab("home", "Início", "⌂"))
                if (live.isNotEmpty()) add(Tab("live", "Ao vivo", "▶"))
                if (vod.isNotEmpty()) add(Tab("movie", "Filmes", "🎬"))
            }
        }
        // For Xtream the cache is still empty here, so this stays empty until the live tab loads
        // (see selectTab).
        Session.liveRails = cache["live"] ?: emptyList()

        buildNav()
        selectTab(0)

        // Aviso de acesso a listas, após a UI subir.
        window.decorView.post { ListNoticeUi.offer(this) }
    }

    private fun buildNav() {
        // Clearing both keeps navViews indices matched to tabs when loadHome rebuilds the bar
        // after removing "home".
        nav.removeAllViews(); navViews.clear()
        tabs.forEachIndexed { i, t ->
            val tv = label("${t.icon}\n${t.label}", 11f, Col.MUTED, true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(9), 0, dp(9))
                setOnClickListener {
                    // Uses the index captured when the bar was built; buildNav runs again whenever
                    // tabs changes, so the index stays valid.
                    if (i != tabIndex) selectTab(i) else list.smoothScrollToPosition(0) // re-clique = volta ao topo
                }
            }
            nav.addView(tv, vlp(0, WRAP_CONTENT, 1f)); navViews += tv
        }
    }

    private fun selectTab(i: Int) {
        if (i !in tabs.indices) return
        tabIndex = i
        navViews.forEachIndexed { k, tv -> tv.setTextColor(if (k == i) Col.ACCENT else Col.MUTED) }
        // Cancels the previous tab's load so a late result cannot replace the newly selected tab,
        // and hides its spinner; a tab that still has to load shows it again below.
        job?.cancel(); spinner.visibility = View.GONE
        val tab = tabs[i]
        // Clears an error message left by the previous tab before the new content or spinner
        // appears.
        clearNoSignal(empty)

        if (tab.id == "home") {
            val ready = cache["home"]
            if (ready != null) showHome(ready) else {
                // Removing the adapter stops the previous tab's rows from showing under the
                // skeleton.
                spinner.visibility = View.VISIBLE; list.adapter = null
                job = lifecycleScope.launch { loadHome() }
            }
            return
        }

        // Categorias: cache se houver, senão busca
        val cached = cache[tab.id]
        if (cached != null) { showCategories(tab.id, cached); return }
        spinner.visibility = View.VISIBLE; list.adapter = null
        job = lifecycleScope.launch {
            try {
                // Only each category's name and id are kept; these rails carry no items.
                val rails = XtreamApi.categories(src, tab.id).map { Rail(it.name, it.id) }
                cache[tab.id] = rails
                if (tab.id == "live") Session.liveRails = rails
                spinner.visibility = View.GONE
                // Checks the selected tab again, so a result that arrives after a switch is cached
                // but not shown.
                if (tabs.getOrNull(tabIndex)?.id == tab.id) showCategories(tab.id, rails)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                spinner.visibility = View.GONE; showNoSignal(empty, e)
            }
        }
    }

    private suspend fun loadHome() {
        // Tries the panel home first, then builds rails from the provider catalog; every failure
        // becomes an empty list instead of an error.
        var base = if (PanelApi.catalogEnabled(src)) {
            try { PanelApi.home(store, src) } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        } else emptyList()
        if (base.isEmpty()) { // monta as vitrines curadas a partir do catálogo do provedor
            base = try {
                val movies = try { loadCatalog("movie") } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
                val series = try { loadCatalog("series") } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
                // Builds the rails on Dispatchers.Default so the grouping work runs off the main
                // thread.
                withContext(Dispatchers.Default) { HomeRails.build(movies, series) }
            } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        }
        spinner.visibility = View.GONE
        val composed = compose(base)
        // If base is empty but personal rails exist, home stays and the empty base is cached, so
        // later visits show only the personal rails.
        if (composed.isEmpty()) {     // catálogo e recentes locais todos vazios → não prende na splash
            tabs = tabs.filter { it.id != "home" }
            buildNav(); selectTab(0); return
        }
        cache["home"] = base
        if (tabs.getOrNull(tabIndex)?.id == "home") showHome(base)
    }

    /** Carrosséis pessoais (assistidos recentemente / minha lista) no topo, respeitando o PIN. */
    private fun compose(base: List<Rail>): List<Rail> {
        // Order is fixed: "Continuar assistindo", then "Minha lista", then the curated rails.
        val out = ArrayList<Rail>()
        personalRail(out, "Continuar assistindo", Resume.items(this))
        personalRail(out, "Minha lista", Favs.vod(this))
        // PIN ativo: remove os itens bloqueados e as faixas que ficarem vazias.
        val curated = if (!Parental.active()) base else base.mapNotNull { r ->
            val f = Parental.filter(r.items.orEmpty()); if (f.isEmpty()) null else Rail(r.title, r.id, f, ranked = r.ranked)
        }
        // When the PIN is active, each curated rail above is rebuilt from its allowed items with
        // ranked kept, and rails left empty are dropped.
        out += curated
        return out
    }

    private fun personalRail(out: MutableList<Rail>, title: String, items: List<Item>) {
        // No rail is added when nothing is left after the parental filter; the id prefix
        // "personal:" separates it from catalog rail ids.
        val f = Parental.filter(items); if (f.isNotEmpty()) out += Rail(title, "personal:$title", f, personal = true)
    }

    private fun showHome(rails: List<Rail>) {
        val composed = compose(rails)
        empty.text = if (composed.isEmpty()) "Nada para mostrar aqui." else ""
        // A click passes the rail's whole item list and title to openItem along with the chosen
        // item.
        list.adapter = RailsAdapter(composed, { rail, item, _ ->
            openItem(this, item, rail.items.orEmpty(), rail.title)
        }, { item -> toggleFav(item) })
    }

    private fun toggleFav(item: Item) {
        val nowFav = Favs.toggle(this, item)
        // Favs.toggle returns the new state; only the home tab re-renders here, and category tabs
        // pick up the change the next time showCategories runs, for example in onResume.
        Toast.makeText(this, if (nowFav) "Adicionado à Minha lista" else "Removido da Minha lista", Toast.LENGTH_SHORT).show()
        // Atualiza o carrossel "Minha lista" no Início imediatamente
        if (tabs.getOrNull(tabIndex)?.id == "home") cache["home"]?.let { showHome(it) }
    }

    /** Carrossel personalizado (Minha lista / Canais favoritos) exibido no topo de cada seção. */
    private fun personalCategory(tab: String): Rail? {
        val items = when (tab) {
            "live" -> Favs.live(this)
            "movie" -> Favs.vod(this).filter { it.kind == "movie" }
            "series" -> Favs.vod(this).filter { it.kind == "series" }
            else -> emptyList()
        }.let { Parental.filter(it) } // respeita o PIN
        if (items.isEmpty()) return null
        // The count is taken after the PIN filter: three allowed favourite channels give "★ Canais
        // favoritos (3)".
        val title = if (tab == "live") "★ Canais favoritos (${items.size})" else "★ Minha lista (${items.size})"
        return Rail(title, "personal:$tab", items, personal = true)
    }

    private fun showCategories(tab: String, cats: List<Rail>) {
        val data = listOfNotNull(personalCategory(tab)) + cats   // personalizado no topo
        empty.text = if (data.isEmpty()) "Nada para mostrar aqui." else ""
        // A click stores the rail in Session.gridRail before starting CategoryActivity with the
        // section; a locked title opens only after Parental.ask succeeds.
        list.adapter = CategoryRowsAdapter(data) { rail ->
            fun open() { Session.gridRail = rail; startActivity(Intent(this, CategoryActivity::class.java).putExtra("section", tab)) }
            if (Parental.locked(rail.title)) Parental.ask(this) { open() } else open()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!resumedOnce) { resumedOnce = true; return }   // primeira exibição: mantém o topo / foco no 1º carrossel
        val id = tabs.getOrNull(tabIndex)?.id ?: return
        // The scroll state is saved before the adapter is replaced and restored after, so
        // re-rendering to show new resume or favourite data keeps the position.
        val state = list.layoutManager?.onSaveInstanceState()
        // A tab whose load has not finished has nothing to re-render.
        val rails = cache[id] ?: return
        if (id == "home") showHome(rails) else showCategories(id, rails)
        list.layoutManager?.onRestoreInstanceState(state)
    }
}
