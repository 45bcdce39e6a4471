/*
 * Acts as the profile picker and first screen. Profile rows come from the cached panel answer plus
 * the local profiles in Store, so they show before any network call. A form creates a new M3U or
 * Xtream profile, and a label sets or changes the parental PIN. In the background the device
 * registers with the panel: the answer replaces and re-caches the panel and the rows are rebuilt,
 * then the licence state decides whether the paywall appears. Opening a profile, polling the
 * paywall and the paid transition run in task classes that receive this activity.
 */
package com.quarinor.player

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Seletor de perfis (tela inicial): perfis do painel e locais, novo perfil, PIN e a licença. */
class ProfilesActivity : AppCompatActivity() {
    /**
     * Lazy so the Context is ready when Store reads preferences.
     */
    val store by lazy { Store(this) }
    /**
     * Starts from the cached answer and is replaced after a successful registration. null means no
     * usable panel.
     */
    var panel: Panel? = null
    lateinit var brand: TextView
    private lateinit var rows: LinearLayout
    private lateinit var status: TextView
    private lateinit var pinLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before buildHome, because the PIN row and the Parental checks read
        // Parental.pin.
        Parental.pin = store.pin
        // A cached answer that fails to parse counts as no panel.
        panel = store.panelCache()?.let { try { PanelApi.parse(it) } catch (e: Exception) { null } }

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)) }
        brand = label(getString(R.string.app_name), 26f, Col.ACCENT, true)
        col.addView(brand)
        col.addView(label("Quem está assistindo?", 15f, Col.MUTED).apply { setPadding(0, dp(4), 0, dp(8)) })
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(rows)

        // Novo perfil: lista M3U (nome + URL) ou login Xtream (nome + servidor + usuário + senha)
        col.addView(label("Novo perfil", 17f, Col.TEXT, true).apply { setPadding(0, dp(20), 0, dp(6)) })
        val name = field("Nome do perfil"); val url = field("URL da lista M3U")
        val server = field("Servidor (http://...)"); val user = field("Usuário")
        val pass = field("Senha").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        listOf(name, url, server, user, pass).forEach { col.addView(it, vlp(MATCH_PARENT, WRAP_CONTENT)) }
        col.addView(button("Abrir lista M3U") {
            // A blank name becomes "Lista M3U" and the URL is trimmed. true marks the profile as
            // newly entered.
            open(Source("m3u", name.text.toString().ifBlank { "Lista M3U" }, url = url.text.toString().trim()), true)
        })
        col.addView(button("Entrar com Xtream") {
            // A blank profile name falls back to the username. Server and user are trimmed, but
            // the password is kept exactly as typed.
            open(Source("xtream", name.text.toString().ifBlank { user.text.toString() }, server = server.text.toString().trim(),
                username = user.text.toString().trim(), password = pass.text.toString()), true)
        })
        status = label("", 14f, Col.MUTED).apply { setPadding(0, dp(12), 0, 0) }
        col.addView(status)
        pinLabel = label("", 14f, Col.TEXT).apply {
            setPadding(0, dp(16), 0, dp(8))
            // With a PIN set, the current PIN must be entered before a new one can be chosen;
            // without one, the dialog for a new PIN opens directly.
            setOnClickListener { if (Parental.active()) Parental.ask(this@ProfilesActivity) { askNewPin() } else askNewPin() }
        }
        col.addView(pinLabel)
        setContentView(ScrollView(this).apply { setBackgroundColor(Col.BG); fitSystemBars(); addView(col) })
        // The first build uses the cached panel and the local profiles.
        buildHome()

        lifecycleScope.launch {
            try {
                val reg = PanelApi.register(store)
                // The raw text is stored so the next launch can draw panel profiles before
                // registering again.
                panel = reg.first; store.setPanelCache(reg.second); buildHome()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { }
            // A licença vale sempre: sem painel, ou fora de "paid"/"off", fica o paywall.
            val state = panel?.license?.state
            // When registration fails, panel still holds the cached answer, so its stored state
            // decides here.
            if (state != "paid" && state != "off") showPaywall()
        }
    }

    /**
     * A single-line input styled for the dark background.
     */
    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint; setHintTextColor(Col.MUTED); setTextColor(Col.TEXT); isSingleLine = true
    }

    /**
     * The button is a styled TextView with a rounded accent background and 8 dp above it.
     */
    private fun button(text: String, onClick: () -> Unit) = label(text, 15f, Col.ON_ACCENT, true).apply {
        gravity = Gravity.CENTER; background = shape(context, Col.ACCENT, 10)
        setPadding(0, dp(12), 0, dp(12)); setOnClickListener { onClick() }
        layoutParams = vlp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
    }

    /**
     * Launched in lifecycleScope, so the task is cancelled if this activity is destroyed.
     */
    private fun open(src: Source, isNew: Boolean) { lifecycleScope.launch { OpenSourceTask(src, this@ProfilesActivity, isNew).run() } }

    private fun showPaywall() {
        val dlg = AlertDialog.Builder(this).setTitle("Assinatura necessária")
            .setMessage("Este aparelho ainda não tem uma assinatura ativa. Fale com o seu revendedor e informe o código:\n${store.deviceId}")
            .setCancelable(false).show()
        // The dialog is handed to PaywallPollTask along with this activity.
        lifecycleScope.launch { PaywallPollTask(this@ProfilesActivity, dlg).run() }
    }

    private fun askNewPin() {
        // Digits only, masked like a password.
        val input = field("Novo PIN (vazio desliga)").apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        // Empty input saves null, which turns the PIN off. buildHome then refreshes the PIN label.
        AlertDialog.Builder(this).setTitle("PIN dos pais").setView(input).setPositiveButton("Salvar") { _, _ ->
            Parental.pin = input.text.toString().ifEmpty { null }; store.pin = Parental.pin; buildHome()
        }.setNegativeButton("Cancelar", null).show()
    }

    fun setStatus(text: String) { status.text = text }

    /** O servidor digitado e depois os DNS do painel, sem repetir. */
    fun loginServers(server: String) = (listOf(server) + panel?.dns.orEmpty()).filter { it.isNotBlank() }.distinct()

    /** Refaz a lista de perfis: os do painel, depois os locais. */
    fun buildHome() {
        // Views are cleared first so repeated calls do not duplicate rows.
        rows.removeAllViews()
        // Panel profiles come first and get a star; local profiles follow with a person sign.
        panel?.sources.orEmpty().plus(store.sources()).forEach { src ->
            rows.addView(label((if (src.origin == "panel") "⭐ " else "👤 ") + src.name, 17f, Col.TEXT, true).apply {
                background = shape(context, Col.SURFACE, 10); setPadding(dp(16), dp(14), dp(16), dp(14))
                layoutParams = vlp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
                // false marks an existing profile, not one typed into the form.
                setOnClickListener { open(src, false) }
            })
        }
        pinLabel.text = if (Parental.active()) "🔒 PIN dos pais: ligado (toque para mudar)" else "🔓 PIN dos pais: desligado (toque para definir)"
    }

    companion object {
        /**
         * Runs PaywallOnPaidTask on the given activity's scope, so it stops when that activity is
         * destroyed.
         */
        fun showPaywallOnPaid(profiles: ProfilesActivity, dlg: AlertDialog) {
            profiles.lifecycleScope.launch { PaywallOnPaidTask(profiles, dlg).run() }
        }
    }
}
