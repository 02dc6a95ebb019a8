/*
 * Writes the expense export's JSON text, encoded as UTF-8, to a document URI and reports success
 * as a Boolean.
 */
package gt.luisalbizures.gastochapin

import android.net.Uri

import gt.luisalbizures.gastochapin.data.repository.GastoRepository

import java.io.OutputStream

internal suspend fun MasActivity.escribirExportOk(uri: Uri, datos: GastoRepository.ExportResultado): Boolean {
    // Any exception while opening or writing gives false, but a null stream from the resolver
    // skips the write and still gives true.
    return runCatching {
        // "wt" truncates any previous content of the file
        contentResolver.openOutputStream(uri, "wt")?.use { os: OutputStream ->
            os.write(datos.contenidoJson.toByteArray(Charsets.UTF_8))
        }
    }.isSuccess
}
