/*
 * Defines one SAT invoice line in facturas_sat_items, tied to its gasto by gastoId; deleting or
 * replacing the parent gasto row also deletes its lines through the cascading foreign key.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The gastoId index serves the per-gasto lookup and the cascade's search for child rows.
 */
@Entity(
    tableName = "facturas_sat_items",
    foreignKeys = [
        ForeignKey(
            entity = GastoEntity::class,
            parentColumns = ["id"],
            childColumns = ["gastoId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["gastoId"])]
)
data class FacturaSatItemEntity(
    @PrimaryKey val id: String,
    val gastoId: String,
    val numeroLinea: Int,
    val bienOServicio: String,
    val cantidad: Double,
    val unidadMedida: String?,
    val descripcion: String,
    val precioUnitario: Double,
    val precio: Double,
    val descuento: Double,
    val total: Double,
    val ivaMontoGravable: Double?,       // solo si tiene impuesto
    val ivaMontoImpuesto: Double?        // solo si tiene impuesto
)
