/*
 * Speaks the player_api.php protocol. Every request URL carries the username and password as query
 * values, and the JSON answers become Account, Category and Item values. Streams and episodes get
 * direct play URLs built by play, with the credentials in the path. login is the only entry point
 * that takes raw credentials; the rest read them from a Source.
 */
package com.quarinor.player

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Protocolo player_api.php dos provedores Xtream. */
object XtreamApi {
    /**
     * Maps an app section to the word used in action names, for example "movie" to "vod" in
     * get_vod_categories.
     */
    private val actions = mapOf("live" to "live", "movie" to "vod", "series" to "series")

    private fun api(server: String, user: String, pass: String, query: String = "") =
        "${server.trimEnd('/')}/player_api.php?username=${enc(user)}&password=${enc(pass)}$query"

    private fun api(src: Source, query: String) = api(src.server, src.username, src.password, query)

    /** Tenta os servidores em ordem; o primeiro que aceita o login vale. */
    suspend fun login(servers: List<String>, user: String, pass: String, progress: (Int, Int) -> Unit): Account {
        // This error is only thrown when the server list is empty.
        var last: Exception = ApiError("nenhum servidor informado")
        // progress receives a 1-based attempt number and the total, such as (2, 3), before each
        // request.
        servers.forEachIndexed { i, server ->
            progress(i + 1, servers.size)
            try {
                val info = JSONObject(Net.get(api(server, user, pass), 20)).getJSONObject("user_info")
                // auth must be exactly 1. A missing or non-numeric exp_date gives a null expiry,
                // which means no expiry.
                if (info.optInt("auth") == 1) return Account(server, info.optString("exp_date").toLongOrNull())
                // Wrong credentials are recorded, but the next server is still tried.
                last = ApiError("usuário ou senha incorretos")
            } catch (e: CancellationException) { throw e } catch (e: Exception) { last = e }
        }
        // The error from the last server tried is thrown, so the user sees the final reason.
        throw last
    }

    suspend fun categories(src: Source, section: String): List<Category> {
        val a = JSONArray(Net.get(api(src, "&action=get_${actions[section]}_categories"), 30))
        return List(a.length()) { a.getJSONObject(it).let { o -> Category(o.getString("category_id"), o.getString("category_name")) } }
    }

    suspend fun streams(src: Source, section: String, categoryId: String?): List<Item> {
        val action = if (section == "series") "get_series" else "get_${actions[section]}_streams"
        // A null category id leaves out the filter and loads the whole section, as loadCatalog
        // does. This call has the longest timeout, 60 s.
        val a = JSONArray(Net.get(api(src, "&action=$action" + (categoryId?.let { "&category_id=${enc(it)}" } ?: "")), 60))
        return List(a.length()) { i ->
            val o = a.getJSONObject(i)
            // Series are keyed by series_id and streams by stream_id.
            val id = o.optString(if (section == "series") "series_id" else "stream_id")
            // Live play URLs always end in .ts. Other items use the container_extension field, or
            // mp4 when it is missing.
            val ext = if (section == "live") "ts" else o.optString("container_extension", "mp4")
            // Series get an empty URL because they open an episode grid, not the player. For
            // series, added comes from last_modified, and a non-numeric value gives 0.
            Item(section, o.optString("name"), o.optString(if (section == "series") "cover" else "stream_icon"),
                if (section == "series") "" else play(src, section, id, ext), id,
                adult = o.optString("is_adult") == "1", rating = o.optDouble("rating", 0.0),
                added = o.optString(if (section == "series") "last_modified" else "added").toLongOrNull() ?: 0)
        }
    }

    suspend fun episodes(src: Source, series: Item): List<Item> {
        // A missing "episodes" object gives an empty list, not an error.
        val seasons = JSONObject(Net.get(api(src, "&action=get_series_info&series_id=${enc(series.id)}"), 30)).optJSONObject("episodes")
            ?: return emptyList()
        // Season keys are sorted by their number. Keys that are not numbers give null, which
        // sortedBy puts first.
        return seasons.keys().asSequence().sortedBy { it.toIntOrNull() }.flatMap { season ->
            val a = seasons.getJSONArray(season)
            List(a.length()) { a.getJSONObject(it) }.map { o ->
                val id = o.getString("id")
                // An episode without an image uses the series logo. Its meta reads like "T2 E5"
                // from the season key and episode_num, and its adult flag comes from the series.
                Item("episode", o.optString("title"), o.optJSONObject("info")?.optString("movie_image").orEmpty().ifEmpty { series.logo },
                    play(src, "series", id, o.optString("container_extension", "mp4")), id, series.title,
                    "T$season E${o.optString("episode_num")}", adult = series.adult)
            }
        }.toList()
    }

    /**
     * The play path is the server, then the section, the encoded user and password, then id.ext.
     * Episodes are played under the "series" segment.
     */
    private fun play(src: Source, section: String, id: String, ext: String) =
        "${src.server.trimEnd('/')}/$section/${enc(src.username)}/${enc(src.password)}/$id.$ext"
}
