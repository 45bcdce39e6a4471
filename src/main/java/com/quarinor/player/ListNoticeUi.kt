/*
 * Shows an alert dialog when the open Xtream account expires within seven days. Nothing is shown
 * without an account or expiry date, or while the activity is finishing.
 */
package com.quarinor.player

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Avisa quando o acesso à lista Xtream termina em até 7 dias. */
object ListNoticeUi {
    fun offer(activity: Activity) {
        val expires = Session.account?.expires ?: return
        // The expiry is in seconds, hence the * 1000. 7 * 86,400,000 ms is seven days, and an
        // expiry already in the past gives a negative gap, so the notice still shows.
        if (expires * 1000 - System.currentTimeMillis() > 7 * 86_400_000L || activity.isFinishing) return
        val date = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(expires * 1000))
        AlertDialog.Builder(activity).setTitle("Aviso da lista")
            .setMessage("O seu acesso a esta lista termina em $date. Fale com o seu provedor para renovar.")
            .setPositiveButton("OK", null).show()
    }
}
