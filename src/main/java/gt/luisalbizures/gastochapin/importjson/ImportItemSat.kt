/*
 * Describes one numbered line record read through kotlinx.serialization; fields without a default
 * value must appear in the input.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * A missing unidadMedida or iva field becomes null, and a missing descuento becomes 0.0.
 */
@Serializable
data class ImportItemSat(
    val numeroLinea: Int,
    val bienOServicio: String,
    val cantidad: Double,
    val unidadMedida: String? = null,
    val descripcion: String,
    val precioUnitario: Double,
    val precio: Double,
    val descuento: Double = 0.0,
    val total: Double,
    val ivaMontoGravable: Double? = null,
    val ivaMontoImpuesto: Double? = null
)
