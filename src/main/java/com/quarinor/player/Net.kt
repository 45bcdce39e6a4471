/*
 * Performs HTTP GETs on the IO dispatcher, returns the body as text and turns failures into short
 * messages for users.
 */
package com.quarinor.player

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Um valor pronto para a query de uma URL. */
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

object Net {
    suspend fun get(url: String, timeoutSec: Int): String = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        // The timeout applies to the connect and to each read on its own, so a slow body can take
        // longer than timeoutSec in total.
        c.connectTimeout = timeoutSec * 1000; c.readTimeout = timeoutSec * 1000
        try {
            // Any status outside 2xx becomes an ApiError. For example, a 404 reads "O servidor
            // respondeu 404." once it passes through friendly.
            if (c.responseCode !in 200..299) throw ApiError("o servidor respondeu ${c.responseCode}")
            // Kotlin's bufferedReader defaults to UTF-8. The finally block disconnects on success
            // and on failure alike.
            c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    /** Motivo curto para o usuário. */
    fun friendly(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "O servidor demorou demais para responder."
        is UnknownHostException -> "Servidor não encontrado, confira o endereço."
        is ApiError -> e.message.orEmpty().replaceFirstChar { it.uppercase() } + "."
        else -> "Não foi possível conectar. Tente de novo."
    }
}
