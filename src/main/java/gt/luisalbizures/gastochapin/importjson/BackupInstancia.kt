/*
 * Defines a serializable record of one dated amount linked to a contract id, with optional payment
 * details.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so input without them still decodes.
 */
@Serializable
data class BackupInstancia(
    val id: String,
    val contratoId: String,
    val fechaVencimientoIso: String,
    val monto: Double,
    val pagada: Boolean,
    val fechaPagoIso: String? = null,
    val montoPagado: Double? = null,
    val fechaCreacionIso: String? = null
)
