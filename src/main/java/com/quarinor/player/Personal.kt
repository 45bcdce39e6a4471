package com.quarinor.player

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Minha lista (filmes e séries) e canais favoritos. */
object Favs {
    fun vod(ctx: Context) = Store(ctx).items("favs").filter { it.kind != "live" }
    fun live(ctx: Context) = Store(ctx).items("favs").filter { it.kind == "live" }

    /** true quando o item passou a ser favorito. */
    fun toggle(ctx: Context, item: Item): Boolean {
        val store = Store(ctx); val all = store.items("favs")
        val had = all.any { it.sameAs(item) }
        store.setItems("favs", if (had) all.filterNot { it.sameAs(item) } else listOf(item.copy(progress = 0)) + all)
        return !had
    }
}

/** Continuar assistindo: o mais recente primeiro. */
object Resume {
    fun items(ctx: Context) = Store(ctx).items("resume").filter { it.progress > 0 }

    fun save(ctx: Context, item: Item, progress: Int) {
        val store = Store(ctx)
        store.setItems("resume", (listOf(item.copy(progress = progress)) + store.items("resume").filterNot { it.sameAs(item) }).take(30))
    }
}

/** Controle dos pais: com PIN, conteúdo adulto some e categorias adultas pedem o PIN. */
object Parental {
    val ADULT = Regex("adult|xxx|\\+ ?18|18 ?\\+", RegexOption.IGNORE_CASE)
    var pin: String? = null // lido do Store pela tela de perfis

    fun active() = !pin.isNullOrEmpty()
    fun filter(items: List<Item>) = if (active()) items.filterNot { it.adult } else items
    fun locked(title: String) = active() && ADULT.containsMatchIn(title)

    fun ask(activity: Activity, onOk: () -> Unit) {
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(activity).setTitle("Digite o PIN").setView(input)
            .setPositiveButton("OK") { _, _ ->
                if (input.text.toString() == pin) onOk() else Toast.makeText(activity, "PIN incorreto", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("Cancelar", null).show()
    }
}
