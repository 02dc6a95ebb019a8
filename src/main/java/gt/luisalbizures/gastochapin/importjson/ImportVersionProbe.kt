package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/** Solo lee los campos de versión del JSON; ambos son opcionales. */
@Serializable
data class ImportVersionProbe(
    val version: Int? = null,
    val schemaVersion: Int? = null
)
