/*
 * Checks the rules the user-facing flows rest on, one at a time: M3U parsing, how M3U categories
 * split between the movie and live tabs, Xtream home without a panel, accent-free search, rail
 * ranking, parental filtering, card binding and when the end-of-access notice appears. Most tests
 * call a rule directly on items built by the item helper; the M3U and Xtream home tests set
 * Session.source or Session.m3uCategories first and then drive a HomeActivity.
 */
package com.quarinor.player

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * The id is the title, so test items differ only in what each case passes.
     */
    private fun item(title: String, kind: String = "movie", rating: Double = 0.0, added: Long = 0, adult: Boolean = false, progress: Int = 0) =
        Item(kind, title, id = title, rating = rating, added = added, adult = adult, progress = progress)

    @Test fun m3uParserReadsKindsGroupsLogosAndTitles() {
        val cats = M3uParser.parse("""
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/1.png" group-title="Filmes, novos",Um, dois
            http://h/movie/u/p/1.mkv
            #EXTINF:-1,Sem grupo
            http://h/live/u/p/2.ts
            #EXTINF:-1 group-title="XXX Adultos",Noite
            http://h/filme.MP4
        """.trimIndent())
        // Groups keep file order, a comma inside a quoted group name survives, and an entry
        // without group-title goes to Outros.
        assertEquals(listOf("Filmes, novos", "Outros", "XXX Adultos"), cats.map { it.name })
        val (a, b, c) = cats.map { it.items!!.single() }
        // The title is everything after the first comma that follows the attributes, so Um, dois
        // keeps its own comma.
        assertEquals(listOf("movie", "Um, dois", "http://l/1.png", "http://h/movie/u/p/1.mkv"), listOf(a.kind, a.title, a.logo, a.url))
        // A /live/ URL gives live, while the uppercase .MP4 URL still gives movie.
        assertEquals("live", b.kind); assertEquals("movie", c.kind)
        // The item in the XXX Adultos group is adult; the first one is not.
        assertTrue(c.adult && !a.adult)
    }

    @Test fun m3uCategoryIsMoviesOnlyWithAMajority() {
        Session.source = Source("m3u", "t")
        // Three movies of five is a majority, so Três de cinco goes under Filmes; two of four is
        // not, so Dois de quatro stays under Ao vivo.
        Session.m3uCategories = listOf(
            Category("a", "Três de cinco", List(5) { item("a$it", if (it < 3) "movie" else "live") }),
            Category("b", "Dois de quatro", List(4) { item("b$it", if (it < 2) "movie" else "live") }))
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        h.click("\nFilmes"); waitFor("movies") { h.shows("Três de cinco") }; assertFalse(h.shows("Dois de quatro"))
        h.click("\nAo vivo"); waitFor("live") { h.shows("Dois de quatro") }
    }

    @Test fun xtreamHomeWithoutPanelBuildsRailsAndShowsNoSignalOnFailure() {
        Session.source = Source("xtream", "t", server = Servers.STUB, username = "demo", password = "demo")
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("catalog rails") { h.shows("Top 10 Filmes") }
        // Moving the server to a closed local port after the first load makes the Séries fetch
        // fail, which must show the no-signal text.
        Session.source!!.server = "http://localhost:9"
        h.click("\nSéries")
        waitFor("no signal") { h.shows("Sem sinal por aqui.") }
    }

    @Test fun searchHitsIgnoreCaseAndAccents() {
        val all = listOf(item("Ação na Cidade"), item("CORAÇÃO"), item("Fuga"))
        // ACAO N matches ignoring case and accents, and only Ação na Cidade contains it.
        assertEquals(listOf("Ação na Cidade"), all.searchHits("ACAO N").map { it.title })
        assertEquals(listOf("CORAÇÃO"), all.searchHits("coração").map { it.title })
    }

    @Test fun homeRailsRankByRatingAndDate() {
        // Ratings rise with the index while added dates fall, so m11 is best rated and m0 is
        // newest.
        val movies = List(12) { item("m$it", rating = it.toDouble(), added = (20 - it).toLong()) }
        val (top, newest) = HomeRails.build(movies, emptyList())
        // The top rail is ranked and cut to 10 of the 12 movies.
        assertTrue(top.ranked); assertEquals(10, top.items!!.size); assertEquals("m11", top.items.first().title)
        assertEquals("m0", newest.items!!.first().title)
        // No movies and no series give no rails; an M3U with only live items gives a single Canais
        // rail.
        assertTrue(HomeRails.build(emptyList(), emptyList()).isEmpty())
        assertEquals(listOf("Canais"), HomeRails.buildM3u(emptyList(), listOf(item("c", "live"))).map { it.title })
    }

    @Test fun parentalRulesHoldOnlyWhileAPinIsSet() {
        val items = listOf(item("a", adult = true), item("b"))
        // Without a PIN nothing is filtered or locked.
        assertEquals(2, Parental.filter(items).size); assertFalse(Parental.locked("Adultos +18"))
        Parental.pin = "1234"
        assertEquals(listOf("b"), Parental.filter(items).map { it.title })
        assertTrue(Parental.locked("Adultos +18")); assertFalse(Parental.locked("Ação"))
    }

    @Test fun cardShowsProgressWidthAndRank() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Binds the second item, the one carrying progress, with a card width of 300.
        fun bind(ranked: Boolean, progress: Int) = CardAdapter(listOf(item("x"), item("y", progress = progress)), 300, 450, ranked, { _, _ -> })
            .run { onCreateViewHolder(parent, 0).also { onBindViewHolder(it, 1) } }
        // 45 percent of 300 gives a fill of 135, and a ranked card shows its one-based rank, 2.
        bind(true, 45).apply { assertEquals(135, fill.layoutParams.width); assertEquals("2", rank.text); assertEquals(View.VISIBLE, rank.visibility) }
        // Progress 150 is capped at the full width of 300, and an unranked card hides its rank.
        bind(false, 150).apply { assertEquals(300, fill.layoutParams.width); assertEquals(View.GONE, rank.visibility) }
        assertEquals(View.GONE, bind(false, 0).bar.visibility)
    }

    @Test fun listNoticeOnlyNearTheEnd() {
        // An account ending 30 days from now, in seconds, is too far off for the notice to be
        // offered.
        Session.account = Account(Servers.STUB, System.currentTimeMillis() / 1000 + 30 * 86_400)
        ListNoticeUi.offer(Robolectric.buildActivity(ProfilesActivity::class.java).setup().get())
        assertTrue(dialogTexts().none { "termina em" in it })
    }
}
