/*
 * Carries one merchant record through kotlinx serialization for a JSON backup, with its dates held
 * as plain strings.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Only the fields defaulting to null may be absent when decoding; any other missing field makes
 * decoding fail.
 */
@Serializable
data class BackupComercio(
    val id: String,
    val nit: String,
    val nombreFiscal: String,
    val nombreComercial: String? = null,
    val nombrePersonalizado: String? = null,
    val categoriaSugerida: String? = null,
    val primeraTransaccionIso: String,
    val ultimaTransaccionIso: String,
    val totalAcumulado: Double,
    val cantidadTransacciones: Int,
    val fechaCreacionIso: String
)
