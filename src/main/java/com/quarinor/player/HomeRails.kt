package com.quarinor.player

/** Vitrines curadas do Início quando o painel não manda as suas. */
object HomeRails {
    /** Top 10 pela nota e os mais novos, para filmes e para séries. */
    fun build(movies: List<Item>, series: List<Item>): List<Rail> =
        listOf(Triple("movie", "Filmes", movies), Triple("series", "Séries", series)).filter { it.third.isNotEmpty() }
            .flatMap { (kind, name, items) ->
                listOf(Rail("Top 10 $name", "top:$kind", items.sortedByDescending { it.rating }.take(10), ranked = true),
                    Rail("Novidades em $name", "new:$kind", items.sortedByDescending { it.added }.take(20)))
            }

    fun buildM3u(vodItems: List<Item>, liveItems: List<Item>): List<Rail> = listOfNotNull(
        vodItems.takeIf { it.isNotEmpty() }?.let { Rail("Filmes", "m3u:movie", it) },
        liveItems.takeIf { it.isNotEmpty() }?.let { Rail("Canais", "m3u:live", it) })
}
