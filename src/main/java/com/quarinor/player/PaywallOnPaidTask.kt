/*
 * Runs after payment: refreshes the panel registration, then closes the paywall dialog, rebuilds
 * home and shows a success message. A failed registration is ignored, leaving the previous panel.
 */
package com.quarinor.player

import androidx.appcompat.app.AlertDialog

class PaywallOnPaidTask(
    private val profiles: ProfilesActivity,
    private val dlg: AlertDialog
) {
    suspend fun run() {
        val reg = try { PanelApi.register(profiles.store) } catch (e: Exception) { null }
        if (reg != null) {
            profiles.panel = reg.first
            profiles.store.setPanelCache(reg.second)
        }
        dlg.dismiss()
        profiles.buildHome()
        profiles.setStatus("Assinatura ativada! Bom proveito. 👑")
    }
}
