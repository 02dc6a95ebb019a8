/*
 * Holds one numbered invoice line, tied to a gastoId, in a form kotlinx.serialization can decode
 * from JSON and encode back.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * The generated serializer accepts input missing unidadMedida or either IVA field and sets them to
 * null, but rejects input missing any other field.
 */
@Serializable
data class BackupFacturaSatItem(
    val id: String,
    val gastoId: String,
    val numeroLinea: Int,
    val bienOServicio: String,
    val cantidad: Double,
    val unidadMedida: String? = null,
    val descripcion: String,
    val precioUnitario: Double,
    val precio: Double,
    val descuento: Double,
    val total: Double,
    val ivaMontoGravable: Double? = null,
    val ivaMontoImpuesto: Double? = null
)
