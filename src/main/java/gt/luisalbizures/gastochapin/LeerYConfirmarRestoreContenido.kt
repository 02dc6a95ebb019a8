/*
 * Reads the whole document at a URI as UTF-8 text for a restore.
 */
package gt.luisalbizures.gastochapin

import android.net.Uri

internal suspend fun MasActivity.leerYConfirmarRestoreContenido(uri: Uri): String? {
    // Gives null if reading throws or the resolver returns no stream.
    return runCatching {
        contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            reader.readText()
        }
    }.getOrNull()
}
