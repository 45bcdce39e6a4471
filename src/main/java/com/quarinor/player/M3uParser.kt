/*
 * Reads M3U playlist text into Categories named by each entry's group-title, keeping first-seen
 * order through the LinkedHashMap.
 */
package com.quarinor.player

object M3uParser {
    /**
     * A URL with a /movie/ segment or a video file ending becomes a "movie" item; any other URL
     * becomes "live".
     */
    private val movieUrl = Regex("/movie/|\\.(mp4|mkv|avi|mov|m4v)$", RegexOption.IGNORE_CASE)

    /** Categorias na ordem em que aparecem; cada #EXTINF vale para a próxima linha sem #. */
    fun parse(text: String): List<Category> {
        val groups = LinkedHashMap<String, MutableList<Item>>()
        var inf: String? = null
        for (line in text.lineSequence().map { it.trim() }) {
            if (line.startsWith("#EXTINF")) inf = line
            else if (inf != null && line.isNotEmpty() && !line.startsWith("#")) {
                val group = attr(inf, "group-title").ifEmpty { "Outros" }
                // The title is whatever follows the last quote and then the first comma. For
                // example, #EXTINF:-1 tvg-logo="a.png" group-title="News",Channel One yields
                // "Channel One".
                val title = inf.substring(inf.lastIndexOf('"') + 1).substringAfter(',').trim()
                groups.getOrPut(group) { mutableListOf() } += Item(if (movieUrl.containsMatchIn(line)) "movie" else "live",
                    title, attr(inf, "tvg-logo"), line, line, adult = Parental.ADULT.containsMatchIn(group))
                // Clearing the pending #EXTINF means a second URL line without its own #EXTINF is
                // skipped.
                inf = null
            }
        }
        // The group name serves as both id and display name.
        return groups.map { (name, items) -> Category(name, name, items) }
    }

    private val attrs = listOf("group-title", "tvg-logo").associateWith { Regex("$it=\"([^\"]*)\"") }
    private fun attr(inf: String, key: String) = attrs.getValue(key).find(inf)?.groupValues?.get(1).orEmpty()
}
