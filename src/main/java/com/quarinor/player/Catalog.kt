package com.quarinor.player

import java.text.Normalizer

/** Todos os itens de uma seção do perfil aberto, guardados na Session até o próximo reset. */
suspend fun loadCatalog(section: String): List<Item> {
    Session.catalog[section]?.let { return it }
    val src = Session.source ?: return emptyList()
    val items = if (src.type == "m3u") Session.m3uCategories.flatMap { it.items.orEmpty() }.filter { it.kind == section }
    else XtreamApi.streams(src, section, null)
    Session.catalog[section] = items
    return items
}

private val marks = Regex("\\p{M}+")
private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(marks, "").lowercase()

/** Títulos que contêm q, sem diferença de maiúsculas e acentos. */
fun List<Item>.searchHits(q: String): List<Item> { val f = fold(q.trim()); return filter { fold(it.title).contains(f) } }
