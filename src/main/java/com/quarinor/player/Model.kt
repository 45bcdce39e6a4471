/*
 * Holds the data types shared across the app. Item is the one unit of content: it goes to JSON for
 * stored lists and intent extras and comes back through fromJson. Rail and Category group items,
 * Source describes a profile, and Account, License and Panel carry what the servers answer.
 */
package com.quarinor.player

import org.json.JSONArray
import org.json.JSONObject

/** kind: "live", "movie", "series" ou "episode"; progress em % (0-100). */
data class Item(
    val kind: String, val title: String, val logo: String = "", val url: String = "", val id: String = "",
    val showTitle: String = "", val meta: String = "", val progress: Int = 0,
    val adult: Boolean = false, val rating: Double = 0.0, val added: Long = 0
) {
    /**
     * Identity ignores title and progress, so a stored copy with different progress still counts
     * as the same item. Two items of one kind with empty ids also match.
     */
    fun sameAs(o: Item) = kind == o.kind && id == o.id

    /**
     * The keys written here must stay in step with fromJson, or stored lists lose fields on
     * reload.
     */
    fun toJson(): JSONObject = JSONObject().put("kind", kind).put("title", title).put("logo", logo).put("url", url)
        .put("id", id).put("showTitle", showTitle).put("meta", meta).put("progress", progress)
        .put("adult", adult).put("rating", rating).put("added", added)

    companion object {
        // Only kind and title are required, and a missing one throws JSONException. The other
        // fields fall back to empty, 0 or false.
        fun fromJson(o: JSONObject) = Item(o.getString("kind"), o.getString("title"), o.optString("logo"),
            o.optString("url"), o.optString("id"), o.optString("showTitle"), o.optString("meta"),
            o.optInt("progress"), o.optBoolean("adult"), o.optDouble("rating", 0.0), o.optLong("added"))

        // A null array gives an empty list, so the !! is never reached in that case.
        fun list(a: JSONArray?) = List(a?.length() ?: 0) { fromJson(a!!.getJSONObject(it)) }
    }
}

/**
 * A null items list means the rail still has to be loaded, which CategoryActivity does from its
 * id.
 */
data class Rail(val title: String, val id: String, val items: List<Item>? = null,
                val ranked: Boolean = false, val personal: Boolean = false)

data class Category(val id: String, val name: String, val items: List<Item>? = null)

/** Um perfil: lista M3U (url) ou login Xtream (server, username, password). origin: "local" ou "panel". */
class Source(val type: String, val name: String, val url: String = "", var server: String = "",
             val username: String = "", val password: String = "", val origin: String = "local") {
    /**
     * origin is not written, so fromJson sets it from its parameter, which is "local" unless the
     * caller passes another value.
     */
    fun toJson(): JSONObject = JSONObject().put("type", type).put("name", name).put("url", url)
        .put("server", server).put("username", username).put("password", password)

    companion object {
        fun fromJson(o: JSONObject, origin: String = "local") = Source(o.getString("type"), o.getString("name"),
            o.optString("url"), o.optString("server"), o.optString("username"), o.optString("password"), origin)
    }
}

/** expires: user_info.exp_date (segundos desde 1970) ou null quando não expira. */
data class Account(val server: String, val expires: Long?)

/**
 * Messages start lowercase with no final period, because Net.friendly capitalises them and adds
 * one.
 */
class ApiError(message: String) : Exception(message)

data class License(val state: String)
/**
 * dns holds extra servers that ProfilesActivity.loginServers tries after the one the user typed.
 */
data class Panel(val license: License, val sources: List<Source>, val dns: List<String>)
