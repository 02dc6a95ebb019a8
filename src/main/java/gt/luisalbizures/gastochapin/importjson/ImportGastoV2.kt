/*
 * Holds one imported expense decoded from JSON, with payment method and invoice status defaulting
 * when the JSON leaves them out.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present in the JSON or decoding fails, and the dates stay
 * unparsed strings.
 */
@Serializable
data class ImportGastoV2(
    val monto: Double,
    val tipo: String,
    val fecha: String,
    val categoria: String,
    val nota: String? = null,
    val metodoPago: String = "Efectivo",
    val estadoFactura: String = "CON_FACTURA",
    val empresa: String? = null,
    val numeroAutorizacionSat: String? = null,
    val fechaEmisionFactura: String? = null
)
