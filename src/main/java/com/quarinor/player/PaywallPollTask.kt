/*
 * Polls the panel registration until the license turns "paid" or "off", then stores the result and
 * hands off to showPaywallOnPaid.
 */
package com.quarinor.player

import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class PaywallPollTask(
    private val profiles: ProfilesActivity,
    private val dlg: AlertDialog
) {
    suspend fun run() {
        // 600 rounds × 5 s = 3000 s, about 50 minutes, after which polling stops silently.
        repeat(600) { // ~50 min
            delay(5_000)
            val reg = try {
                PanelApi.register(profiles.store)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { return@repeat }
            val state = reg.first.license.state
            if (state == "paid" || state == "off") {
                profiles.panel = reg.first
                profiles.store.setPanelCache(reg.second)
                ProfilesActivity.showPaywallOnPaid(profiles, dlg)
                return
            }
        }
    }
}
