/*
 * Opens a saved or newly entered source and, on success, moves to the home screen. An "m3u" source
 * is downloaded and parsed into categories, while any other type is logged in through XtreamApi
 * against the servers from loginServers. Both paths fill Session's source, account and categories
 * before Session.reset, buildHome and the HomeActivity launch run. Any other failure only updates
 * the status text.
 */
package com.quarinor.player

import android.content.Intent
import java.util.concurrent.CancellationException

class OpenSourceTask(private val src: Source,
                     private val profiles: ProfilesActivity,
                     private val isNew: Boolean) {

    suspend fun run() {
        try {
            // Any type other than "m3u" takes the login branch below.
            if (src.type == "m3u") {
                profiles.setStatus("Carregando ${src.name}...")
                val m3uText = Net.get(src.url, 120)
                val categories = M3uParser.parse(m3uText)
                // An empty playlist throws before Session is touched, so the previous session
                // stays and the catch shows the message.
                if (categories.isEmpty()) throw ApiError("nenhum canal encontrado na lista")
                Session.source = src
                // Clearing account leaves the session holding only playlist categories.
                Session.account = null
                Session.m3uCategories = categories
                if (isNew) profiles.store.upsertLocal(src)
            } else {
                val servers = profiles.loginServers(src.server)
                profiles.setStatus("Conectando... testando ${servers.size} DNS")
                val acct = XtreamApi.login(servers, src.username, src.password) { i, n ->
                    profiles.runOnUiThread { profiles.setStatus("Conectando... DNS $i de $n") }
                }
                // Compared before the overwrite so it tells whether login succeeded on a different
                // server than the one typed.
                val sameAsTyped = src.server == acct.server
                src.server = acct.server
                Session.source = src
                Session.account = acct
                Session.m3uCategories = emptyList()
                // Saved when new, or when a local source logged in elsewhere, so the stored entry
                // keeps the server that worked.
                if (isNew || (src.origin == "local" && !sameAsTyped)) profiles.store.upsertLocal(src)
            }
            profiles.setStatus("")
            Session.reset()
            profiles.buildHome()
            profiles.startActivity(Intent(profiles, HomeActivity::class.java)
                .putExtra("appName", profiles.brand.text.toString()))
        } catch (c: CancellationException) { throw c } catch (e: Exception) {
            profiles.setStatus("Sem sinal por aqui. ${Net.friendly(e)}")
        }
    }
}
