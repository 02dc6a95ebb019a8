package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Lectura mínima de los campos de versión y tipo del JSON.
 */
@Serializable
data class BackupVersionProbe(
    val version: Int? = null,
    val tipo: String? = null,
    val schemaVersion: Int? = null,
)
