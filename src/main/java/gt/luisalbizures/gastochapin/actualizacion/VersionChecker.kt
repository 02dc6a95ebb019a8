package gt.luisalbizures.gastochapin.actualizacion

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import gt.luisalbizures.gastochapin.BuildConfig
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Consulta la versión publicada ([BuildConfig.VERSION_JSON_URL]) y, si es más nueva que la
 * instalada, muestra un diálogo que lleva a descargarla.
 *
 * Un aviso opcional se repite como mucho una vez cada [INTERVALO_AVISO_MS] (ver
 * Perfil.ultimoAvisoUpdateMs); uno obligatorio se muestra siempre y no se puede cerrar.
 * Si la consulta falla no se muestra nada.
 */
object VersionChecker {

    private const val INTERVALO_AVISO_MS = 24L * 60 * 60 * 1000

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun chequearActualizacion(activity: Activity) {
        val remota = descargarVersion() ?: return
        if (remota.versionCode <= BuildConfig.VERSION_CODE) return

        val perfilRepo = PerfilRepository.getInstance(activity.applicationContext)
        val ahora = System.currentTimeMillis()
        if (!remota.obligatoria && ahora - perfilRepo.perfil.first().ultimoAvisoUpdateMs < INTERVALO_AVISO_MS) return
        if (activity.isFinishing || activity.isDestroyed) return

        mostrarDialogo(activity, remota)
        perfilRepo.guardarUltimoAvisoUpdate(ahora)
    }

    private suspend fun descargarVersion(): RemoteVersion? = withContext(Dispatchers.IO) {
        try {
            val conexion = (URL(BuildConfig.VERSION_JSON_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conexion.responseCode !in 200..299) return@withContext null
                val cuerpo = conexion.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                json.decodeFromString(RemoteVersion.serializer(), cuerpo)
            } finally {
                conexion.disconnect()
            }
        } catch (_: Exception) {
            // Sin red, error del servidor o JSON inválido: no hay aviso.
            null
        }
    }

    private fun mostrarDialogo(activity: Activity, remota: RemoteVersion) {
        val mensaje = remota.mensaje.ifBlank {
            "Hay una nueva versión de GastoChapín (${remota.versionName}) disponible."
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("Nueva versión ${remota.versionName}")
            .setMessage(mensaje)
            .setPositiveButton("Actualizar", null)
            .setCancelable(!remota.obligatoria)
        if (!remota.obligatoria) builder.setNegativeButton("Más tarde", null)
        val dialogo = builder.show()
        // El listener se pone después de show para que "Actualizar" no cierre el diálogo cuando la
        // actualización es obligatoria.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(remota.urlApk)))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(activity, "No se pudo abrir el enlace de descarga.", Toast.LENGTH_LONG).show()
            }
            if (!remota.obligatoria) dialogo.dismiss()
        }
    }
}
