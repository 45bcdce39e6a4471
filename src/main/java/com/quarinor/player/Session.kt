/*
 * Session keeps the open profile and what was loaded from it in a process-wide object. Store wraps
 * the private "store" SharedPreferences, holding the local profiles, the raw panel answer, the
 * device id, the PIN and JSON lists of items. A new Store can be made for each use because every
 * read goes straight to the preferences.
 */
package com.quarinor.player

import android.content.Context
import org.json.JSONArray
import java.util.UUID

/** O perfil aberto e o que foi carregado dele. */
object Session {
    var source: Source? = null
    var account: Account? = null
    /**
     * Categories parsed from an M3U list; loadCatalog flattens them for M3U profiles.
     */
    var m3uCategories: List<Category> = emptyList()
    var liveRails: List<Rail> = emptyList()
    /**
     * Set just before starting CategoryActivity, which reads it in onCreate.
     */
    var gridRail: Rail? = null
    /**
     * Filled per section by loadCatalog, which returns the stored list on later calls until reset.
     */
    val catalog = HashMap<String, List<Item>>() // seção -> itens

    /** Esquece o que era do perfil anterior. */
    fun reset() { liveRails = emptyList(); gridRail = null; catalog.clear() }
}

/** Preferências do aparelho: perfis locais, cache do painel, id, PIN, listas de itens. */
class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("store", Context.MODE_PRIVATE)
    val panelUrl: String = ctx.getString(R.string.panel_url)

    /**
     * A random UUID is made on the first read and saved, so every later read returns the same id.
     */
    val deviceId: String
        get() = p.getString("device", null) ?: UUID.randomUUID().toString().also { p.edit().putString("device", it).apply() }

    /**
     * SharedPreferences treats a null string as a removal, so setting null clears the stored PIN.
     */
    var pin: String?
        get() = p.getString("pin", null)
        set(v) = p.edit().putString("pin", v).apply()

    /**
     * A missing key reads as "[]", an empty list. Every source read here gets origin "local".
     */
    fun sources(): List<Source> = JSONArray(p.getString("sources", "[]")).let { a -> List(a.length()) { Source.fromJson(a.getJSONObject(it)) } }

    fun upsertLocal(src: Source) {
        // An existing profile with the same name is replaced, and the new one goes to the end of
        // the list.
        val all = sources().filter { it.name != src.name } + src
        p.edit().putString("sources", JSONArray(all.map { it.toJson() }).toString()).apply()
    }

    fun panelCache(): String? = p.getString("panel", null)
    fun setPanelCache(raw: String) = p.edit().putString("panel", raw).apply()

    /**
     * Each key holds a JSON array of Item.toJson objects; Favs uses "favs" and Resume uses
     * "resume".
     */
    fun items(key: String) = Item.list(JSONArray(p.getString(key, "[]")))
    fun setItems(key: String, items: List<Item>) = p.edit().putString(key, JSONArray(items.map { it.toJson() }).toString()).apply()
}
