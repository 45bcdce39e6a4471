/*
 * Builds a search screen whose text box debounces typing and runs a search across content
 * sections, showing matches as titled rails. When PanelApi.catalogEnabled holds for the current
 * source, a search first asks the panel; if that throws, it falls back to loading each section's
 * catalog and matching it locally on a background dispatcher. All results pass through
 * Parental.filter before display. The single job field holds the latest scheduled search, and each
 * keystroke or editor action cancels the previous one. Session.source must be set before the
 * activity starts, or the screen closes at once.
 */
package com.quarinor.player

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {
    private lateinit var query: EditText
    private lateinit var info: TextView
    private lateinit var results: RecyclerView
    private var job: Job? = null

    /**
     * Each pair is a category key and its rail title. Xtream sources add series, while other
     * sources get only live and movie, and this order fixes the order of the rails.
     */
    private fun sections(): List<Pair<String, String>> =
        if (Session.source?.type == "xtream") {
            listOf("live" to "Canais", "movie" to "Filmes", "series" to "Séries")
        } else {
            listOf("live" to "Canais", "movie" to "Filmes")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity finishes before building any views, because sections and search both read
        // Session.source.
        if (Session.source == null) { finish(); return }

        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Col.BG)
        }
        root.fitSystemBars()
        val row = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 4), dp(ctx, 6), dp(ctx, 16), dp(ctx, 6))
        }
        row.addView(ctx.label("‹", 34f, Col.TEXT, true).apply {
            setPadding(dp(ctx, 16), 0, dp(ctx, 14), dp(ctx, 4))
            setOnClickListener { finish() }
        }, vlp(WRAP_CONTENT, WRAP_CONTENT))
        query = EditText(ctx).apply {
            hint = "Buscar canais, filmes e séries"
            setHintTextColor(Col.MUTED)
            setTextColor(Col.TEXT)
            textSize = 15f
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = shape(ctx, Col.SURFACE, 12)
            setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11))
        }
        row.addView(query, vlp(0, WRAP_CONTENT, 1f))
        root.addView(row, vlp(MATCH_PARENT, WRAP_CONTENT))
        info = ctx.label("Digite pelo menos 2 letras. A busca ignora acentos.", 13f, Col.MUTED).apply {
            setPadding(dp(ctx, 20), dp(ctx, 4), dp(ctx, 20), dp(ctx, 8))
        }
        root.addView(info, vlp(MATCH_PARENT, WRAP_CONTENT))
        results = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            itemAnimator = null
        }
        root.addView(results, vlp(MATCH_PARENT, 0, 1f))
        setContentView(root)

        query.addTextChangedListener(object : TextWatcher {
            // Every text change restarts a 450 ms delay, so typing "abc" quickly results in a
            // single search for "abc".
            override fun afterTextChanged(s: Editable?) { schedule(s?.toString().orEmpty(), 450) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The search action or Enter hides the keyboard and searches with zero delay, which also
        // cancels any pending debounced search.
        query.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(query.windowToken, 0)
                schedule(query.text.toString(), 0)
                true
            } else false
        }
        query.requestFocus()

        // Without the panel search, warm up the local catalogs; failures are ignored here.
        if (!PanelApi.catalogEnabled(Session.source)) {
            // Warming up is best-effort. CancellationException is rethrown so that leaving the
            // screen stops the loop instead of being swallowed.
            lifecycleScope.launch {
                sections().forEach { (cat, _) ->
                    try {
                        loadCatalog(cat)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Cancelling first means a search still in its delay never runs, and job always points at the
     * newest launch.
     */
    private fun schedule(text: String, delayMs: Long) {
        job?.cancel()
        job = lifecycleScope.launch { delay(delayMs); search(text) }
    }

    private suspend fun search(q: String) {
        // Queries shorter than two characters clear the results and restore the hint; a single "a"
        // shows nothing.
        if (q.length < 2) {
            show(emptyList())
            info.text = "Digite pelo menos 2 letras. A busca ignora acentos."
            return
        }
        info.text = "Buscando \"${q}\"..."
        val rails = ArrayList<Rail>()
        val source = Session.source
        if (source != null && PanelApi.catalogEnabled(source)) {
            // Any panel error other than cancellation becomes null, which drops through to the
            // local catalog search below.
            val viaPanel = try {
                PanelApi.search(Store(this), source, q, 100)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            if (viaPanel != null) {
                sections().forEach { (cat, title) ->
                    val items = viaPanel[cat].orEmpty().let { Parental.filter(it) }
                    if (items.isNotEmpty()) rails.add(Rail(title, cat, items))
                }
                show(rails)
                info.text = if (rails.isNotEmpty()) "Resultados para \"$q\"" else "Nada encontrado para \"$q\"."
                return
            }
        }
        // The failed flag only changes the message when no section produced hits, so a partial
        // failure still shows the rails that loaded.
        var failed = false
        sections().forEach { (cat, title) ->
            try {
                val all = loadCatalog(cat)
                // Matching runs on Dispatchers.Default so that large catalogs do not block the
                // main thread.
                val hits = withContext(Dispatchers.Default) { all.searchHits(q) }
                val allowed = Parental.filter(hits)
                if (allowed.isNotEmpty()) rails.add(Rail(title, cat, allowed))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                failed = true
            }
        }
        show(rails)
        // The total counts items across all rails, treating a null item list as zero.
        val total = rails.sumOf { it.items?.size ?: 0 }
        info.text = when {
            total > 0 -> "Resultados para \"$q\""
            failed -> "Não foi possível carregar a lista para buscar. Tente de novo."
            else -> "Nada encontrado para \"$q\"."
        }
    }

    private fun show(rails: List<Rail>) {
        // Each call replaces the adapter. A tap opens the item with its rail's items as the
        // surrounding list and "Busca" as the label.
        results.adapter = RailsAdapter(rails, { rail, item, _ ->
            openItem(this, item, rail.items.orEmpty(), "Busca")
        })
    }
}
