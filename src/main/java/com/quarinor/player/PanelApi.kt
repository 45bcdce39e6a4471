/*
 * Talks to the app's panel: every URL is built from Store.panelUrl plus the device id, fetched
 * through Net and parsed from JSON into Panel, Rail lists or search results. register returns the
 * raw text as well, so the caller can cache it and parse it again later with parse.
 */
package com.quarinor.player

import org.json.JSONArray
import org.json.JSONObject

/** O painel do app: registro do aparelho, licença, perfis, vitrines e busca. */
object PanelApi {
    /**
     * The trailing slash is trimmed so the path gets a single one. Extra query parts are appended
     * after device and must start with "&".
     */
    private fun url(store: Store, path: String, query: String = "") =
        "${store.panelUrl.trimEnd('/')}/panel/$path?device=${enc(store.deviceId)}$query"

    /** O painel e a resposta crua, que Store.setPanelCache guarda. */
    suspend fun register(store: Store): Pair<Panel, String> {
        val raw = Net.get(url(store, "register"), 20)
        return parse(raw) to raw
    }

    /**
     * license.state is required, and without it a JSONException is thrown. Missing sources or dns
     * become empty lists, and each source is marked with origin "panel".
     */
    fun parse(raw: String): Panel {
        val o = JSONObject(raw)
        val s = o.optJSONArray("sources") ?: JSONArray()
        val d = o.optJSONArray("dns") ?: JSONArray()
        return Panel(License(o.getJSONObject("license").getString("state")),
            List(s.length()) { Source.fromJson(s.getJSONObject(it), "panel") }, List(d.length()) { d.getString(it) })
    }

    /**
     * Panel catalog features apply only to profiles that came from the panel; a null source gives
     * false.
     */
    fun catalogEnabled(src: Source?) = src?.origin == "panel"

    suspend fun home(store: Store, src: Source): List<Rail> {
        // The profile is named to the panel by its name, URL-encoded.
        val a = JSONObject(Net.get(url(store, "home", "&source=${enc(src.name)}"), 30)).getJSONArray("rails")
        return List(a.length()) { a.getJSONObject(it).let { r ->
            Rail(r.getString("title"), r.getString("id"), Item.list(r.optJSONArray("items")), r.optBoolean("ranked")) } }
    }

    suspend fun search(store: Store, src: Source, q: String, limit: Int): Map<String, List<Item>> {
        val o = JSONObject(Net.get(url(store, "search", "&source=${enc(src.name)}&q=${enc(q)}&limit=$limit"), 30))
        // The result always has the three keys, and a section missing from the answer maps to an
        // empty list.
        return listOf("live", "movie", "series").associateWith { Item.list(o.optJSONArray(it)) }
    }
}
