/*
 * Sends user feedback as a JSON POST to the Web3Forms submit endpoint and reports the outcome as
 * one of four Resultado values instead of throwing. enviar runs on the IO dispatcher and checks,
 * in order, that a key is configured and that a validated network exists. It then builds a body
 * from the subject and the user text, with device metadata appended by construirCuerpoConMetadata.
 * getInstance keeps one instance per process, holding only the application context.
 */
package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import gt.luisalbizures.gastochapin.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Envía reportes de bug y sugerencias vía Web3Forms.
 */
class FeedbackRepository(private val appContext: Context) {

    /**
     * Closed set of outcomes, so callers can handle them with an exhaustive when and show a
     * distinct message for each.
     */
    sealed class Resultado {
        object Ok : Resultado()
        object SinInternet : Resultado()
        object ErrorServidor : Resultado()
        object NoConfigurado : Resultado()
    }

    /**
     * Envía el reporte. [asunto] se usa como "subject" del envío.
     */
    suspend fun enviar(asunto: String, mensaje: String): Resultado = withContext(Dispatchers.IO) {
        // The key check comes first, so a build without a key reports NoConfigurado even when
        // offline.
        if (ACCESS_KEY.isBlank()) return@withContext Resultado.NoConfigurado
        if (!hayInternet()) return@withContext Resultado.SinInternet
        try {
            val url = URL(ENDPOINT)
            // Connect and read each time out after 15 seconds; a timeout throws and lands in the
            // catch as ErrorServidor.
            val conexion = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            val cuerpo = JSONObject().apply {
                put("access_key", ACCESS_KEY)
                put("subject", asunto)
                put("message", construirCuerpoConMetadata(mensaje))
                put("from_name", "GastoChapín")
                put("botcheck", "")
            }.toString()
            // The body is written as UTF-8 bytes, and use closes the stream once the write is
            // done.
            conexion.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode waits for the server's reply; any 2xx counts as Ok, while 400
            // or 500 become ErrorServidor.
            val codigo = conexion.responseCode
            conexion.disconnect()
            return@withContext if (codigo in 200..299) Resultado.Ok else Resultado.ErrorServidor
        } catch (e: Exception) {
            return@withContext Resultado.ErrorServidor
        }
    }

    private fun hayInternet(): Boolean {
        // If the connectivity service is unavailable, it assumes a connection and lets the request
        // itself decide.
        val cm = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager) ?: return true
        val red = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(red) ?: return false
        // Both capabilities are required, so a network that claims internet but has not passed
        // validation, such as a captive portal, counts as offline.
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Adjunta metadata al final del mensaje (versión de la app, modelo del
     * teléfono, versión de Android).
     */
    private fun construirCuerpoConMetadata(mensajeUsuario: String): String {
        // A failed lookup and a null versionName both end up as "?", because the trailing elvis
        // applies to the whole try expression.
        val versionApp = try {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            info.versionName
        } catch (_: Throwable) { "?" } ?: "?"
        val modelo = "${Build.MANUFACTURER} ${Build.MODEL}"
        val android = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        // The user text is trimmed, then followed by a blank line, a "---" separator and the app,
        // device and OS lines.
        return mensajeUsuario.trim() +
            "\n\n---\n" +
            "App: GastoChapín v$versionApp\n" +
            "Device: $modelo\n" +
            "OS: $android"
    }

    companion object {
        /**
         * Fixed at build time from BuildConfig; when it is blank, enviar returns NoConfigurado
         * without touching the network.
         */
        private const val ACCESS_KEY = BuildConfig.WEB3FORMS_KEY
        private const val ENDPOINT = "https://api.web3forms.com/submit"

        @Volatile private var INSTANCE: FeedbackRepository? = null
        fun getInstance(context: Context): FeedbackRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: FeedbackRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
