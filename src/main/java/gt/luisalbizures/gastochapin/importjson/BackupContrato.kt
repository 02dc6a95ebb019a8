package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Entidad Contrato del backup en JSON.
 *
 *  - `notas` es opcional: si falta en el JSON se toma como `null`, y
 *    con la configuración por defecto no se escribe cuando es `null`.
 */
@Serializable
data class BackupContrato(
    val id: String,
    val nombre: String,
    val empresa: String,
    val tipo: String,
    val monto: Double,
    val frecuencia: String,
    val diaVencimiento: Int,
    val activo: Boolean,
    val fechaCreacionIso: String,
    val notas: String? = null,
    val recordatorio3Dias: Boolean,
    val recordatorio1Dia: Boolean
)
