package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Entidad Gasto del backup en JSON. Los campos que defaultean a null pueden faltar en el JSON;
 * cualquier otro campo ausente hace fallar la lectura.
 */
@Serializable
data class BackupGasto(
    val id: String,
    val monto: Double,
    val tipo: String,
    val fechaIso: String,
    val categoria: String,
    val nota: String? = null,
    val metodoPago: String,
    val fotoPath: String? = null,
    val estadoFactura: String,
    val empresa: String? = null,
    val numeroAutorizacionSat: String? = null,
    val fechaEmisionFacturaIso: String? = null,
    val fechaImportacionIso: String? = null,
    val fechaCreacionIso: String? = null,
    val comercioId: String? = null,
    val fechaPresupuestoIso: String? = null
)
