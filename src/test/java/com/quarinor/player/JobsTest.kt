/*
 * Drives each user-facing job end to end through Robolectric activities: the profiles screen and
 * paywall, M3U and Xtream sign-in, home tabs and rails, category grids, search, series playback
 * with resume, the parental PIN and the end-of-access notice. Each test starts from the profiles
 * screen or a panel home, types into views and clicks them by their visible text, follows the
 * started activity with next and polls with waitFor until the expected text appears. State
 * outlives a single screen through System properties, Store, Session, Favs, Resume and Parental,
 * which several tests read back after acting on the UI.
 */
package com.quarinor.player

import android.content.DialogInterface
import android.widget.EditText
import android.widget.VideoView
import java.net.ServerSocket
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test a job of shared/DESIGN.md, against the stand-in. */
class JobsTest : AppTest() {
    /**
     * An Xtream source on Servers.STUB with the demo login; searchIgnoresAccents runs it as the
     * direct-server case beside a panel-origin list.
     */
    private val stubUser = Source("xtream", "Casa", server = Servers.STUB, username = "demo", password = "demo")

    @Test fun startShowsProfilesAndPaywall() {
        // The property is set before the profiles screen starts, so that screen already raises the
        // paywall awaited below.
        System.setProperty("unpaid", "1")
        // A locally saved M3U source, so the list can be checked to show it next to the panel's
        // list.
        Store(RuntimeEnvironment.getApplication()).upsertLocal(Source("m3u", "Lista da sala", url = "x"))
        val p = profiles()
        waitFor("paywall") { "Assinatura necessária" in dialogTexts() }
        // The paywall cannot be dismissed with back or an outside tap.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        assertTrue(p.shows(p.getString(R.string.app_name)))
        assertTrue(p.shows("Lista do painel")); assertTrue(p.shows("Lista da sala"))
    }

    /**
     * Creates an M3U profile named Sala whose list URL is the get.php endpoint on Servers.STUB,
     * and returns the HomeActivity it opens.
     */
    private fun openM3u(): HomeActivity {
        val p = profiles()
        p.type("Nome do perfil", "Sala"); p.type("URL da lista M3U", "${Servers.STUB}/get.php?username=demo&password=demo")
        p.click("Abrir lista M3U")
        return next(p, HomeActivity::class.java).get()
    }

    @Test fun openM3uProfile() {
        openM3u()
        // The categories keep the list's group order, the adult group included, since no parental
        // PIN is set here.
        assertEquals(listOf("Notícias", "Esportes", "Adultos +18", "Ação", "Comédia"), Session.m3uCategories.map { it.name })
        // Opening the list also saves exactly one source, under the typed profile name.
        assertEquals("Sala", Store(RuntimeEnvironment.getApplication()).sources().single().name)
    }

    @Test fun openXtreamProfileOverTheDnsList() {
        val p = profiles()
        waitFor("panel") { p.panel != null }
        val dead = ServerSocket(0) // takes the connection, never answers
        p.type("Nome do perfil", "Casa"); p.type("Servidor", "http://localhost:${dead.localPort}"); p.type("Usuário", "demo"); p.type("Senha", "errada")
        p.click("Entrar com Xtream")
        // The unanswered socket keeps the first attempt pending, so this progress text stays on
        // screen; closing it then makes that attempt fail.
        waitFor("first DNS") { p.shows("Conectando... DNS 1 de 2") }
        dead.close()
        // The wrong password ends the sign-in in the no-signal message that names bad credentials.
        waitFor("no signal") { p.shows("Sem sinal por aqui. Usuário ou senha incorretos.") }
        p.type("Senha", "demo"); p.click("Entrar com Xtream")
        next(p, HomeActivity::class.java)
        // The saved server is Servers.STUB, not the typed address, so a successful sign-in stores
        // the server that answered rather than the one typed.
        assertEquals(Servers.STUB, Store(p).sources().single { it.name == "Casa" }.server)
    }

    @Test fun paywallClosesWhenPaid() {
        System.setProperty("unpaid", "1")
        val p = profiles()
        waitFor("paywall") { "Assinatura necessária" in dialogTexts() }
        // After the property is cleared, the idle gives the screen time to see the account as
        // paid, close the paywall and confirm.
        System.clearProperty("unpaid")
        idle(5_000)
        waitFor("paid") { p.shows("Assinatura ativada!") }
        assertTrue(dialogTexts().isEmpty())
    }

    @Test fun xtreamHomeTabsAndRails() {
        val h = panelHome().get()
        // Tabs are matched with a leading newline, which sets them apart from rails or categories
        // with the same word, such as the Filmes rail checked in m3uHomeTabsAndRails.
        listOf("Início", "Ao vivo", "Filmes", "Séries").forEach { assertTrue(h.shows("\n$it")) }
        waitFor("panel rails") { h.shows("Em alta") && h.shows("Ação na Cidade") }
        h.click("\nFilmes"); h.click("\nInício") // leaves a tab still loading for a cached one
        // Going back to Início must show its cached rails at once, not the loading text, even
        // while Filmes is still loading.
        assertFalse(h.shows("Preparando o seu início…"))
        h.click("\nFilmes")
        waitFor("categories") { h.shows("Comédia") }
    }

    @Test fun m3uHomeTabsAndRails() {
        val h = openM3u()
        // An M3U home has no Séries tab.
        assertTrue(h.shows("\nInício") && h.shows("\nAo vivo") && h.shows("\nFilmes") && !h.shows("\nSéries"))
        assertTrue(h.shows("Filmes") && h.shows("Fuga Final"))
    }

    @Test fun favouritesFollowLongPress() {
        val h = panelHome().get()
        // A long press on a card makes it a favourite, which adds a Minha lista rail.
        h.click("Ação na Cidade", long = true)
        waitFor("Minha lista") { h.shows("Minha lista") }
        h.click("\nFilmes")
        // The Filmes tab shows the favourites row with its count, here 1.
        waitFor("favourite row") { h.shows("★ Minha lista (1)") }
    }

    @Test fun categoryGridOpensAndFavourites() {
        val h = panelHome().get()
        h.click("\nAo vivo"); h.click("Esportes")
        val g = next(h, CategoryActivity::class.java).get()
        g.click("Esporte Total", long = true)
        // The grid's long press stores a live favourite immediately, read back through Favs.
        assertEquals("Esporte Total", Favs.live(g).single().title)
        // A plain click on the same card opens the player.
        g.click("Esporte Total")
        next(g, PlayerActivity::class.java)
    }

    @Test fun searchIgnoresAccents() {
        // Search is checked for a direct Xtream source and a panel-origin list, each set as
        // Session.source before the activity starts.
        for (src in listOf(stubUser, Source("xtream", "Lista do painel", origin = "panel"))) {
            Session.source = src; Session.reset()
            val s = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
            // The unaccented query acao must still find Ação na Cidade.
            s.type("Buscar canais", "acao")
            waitFor("hits") { s.shows("Resultados para \"acao\"") && s.shows("Ação na Cidade") }
        }
    }

    @Test fun seriesEpisodesPlayAndResume() {
        // The controller is kept, not just the activity, so home can be paused and resumed later.
        val home = panelHome()
        home.get().click("\nSéries"); home.get().click("Drama")
        val grid = next(home.get(), CategoryActivity::class.java).get()
        grid.click("A Fazenda Velha")
        val eps = next(grid, CategoryActivity::class.java).get()
        eps.click("T1 E1")
        val player = next(eps, PlayerActivity::class.java)
        // Robolectric decodes no media, so preparation is faked through the VideoView shadow with
        // a duration of 1000 ms.
        fun prepared(a: PlayerActivity) = a.window.decorView.first(VideoView::class.java)!!.also {
            shadowOf(it).apply { setDuration(1000); onPreparedListener.onPrepared(null) }
        }
        prepared(player.get()).seekTo(400)
        player.pause()
        // Pausing and resuming home lets it pick up the resume entry the paused player left.
        home.pause().resume()
        home.get().click("\nInício")
        waitFor("resume rail") { home.get().shows("Continuar assistindo") }
        // Position 400 of a 1000 ms duration gives progress 40.
        assertEquals(40, Resume.items(grid).single().progress)
        // A fresh player built from the same intent starts at the stored position 400.
        assertEquals(400, prepared(Robolectric.buildActivity(PlayerActivity::class.java, player.intent).setup().get()).currentPosition)
    }

    @Test fun parentalPinLocksAdultContent() {
        val p = profiles()
        // The PIN is typed into the dialog's text field and confirmed with its positive button.
        p.click("PIN dos pais")
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            window!!.decorView.first(EditText::class.java)!!.setText("1234")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("pin on") { p.shows("PIN dos pais: ligado") }
        p.click("Lista do painel")
        val h = next(p, HomeActivity::class.java).get()
        waitFor("rails") { h.shows("Ação na Cidade") }
        // With a PIN set, adult items are left out of the home rails.
        assertFalse(h.shows("Filme Adulto"))
        // The adult category shows a lock prefix, and opening it asks for the PIN.
        h.click("\nAo vivo"); h.click("🔒 Adultos +18")
        waitFor("pin prompt") { "Digite o PIN" in dialogTexts() }
    }

    @Test fun listNoticeNamesTheEndOfAccess() {
        panelHome()
        // The panel home offers a dialog naming when access ends; listNoticeOnlyNearTheEnd covers
        // the case where it stays hidden.
        waitFor("notice") { dialogTexts().any { "termina em" in it } }
    }
}
