package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Instancia concreta de un contrato recurrente con su fecha de vencimiento.
 *
 * - [montoPagado] es null mientras la instancia está pendiente. Al confirmar el pago se
 *   asigna el monto real (que puede diferir del [monto] estimado).
 */
@Entity(
    tableName = "instancias_recurrentes",
    foreignKeys = [
        ForeignKey(
            entity = ContratoRecurrenteEntity::class,
            parentColumns = ["id"],
            childColumns = ["contratoId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["contratoId"]), Index(value = ["fechaVencimiento"])]
)
data class InstanciaRecurrenteEntity(
    @PrimaryKey val id: String,
    val contratoId: String,
    /** Fecha límite de pago. */
    val fechaVencimiento: Date,
    /** Monto estimado/original al generar la instancia. */
    val monto: Double,
    /** true cuando la factura ya fue pagada y registrada. */
    val pagada: Boolean = false,
    /** Fecha real del pago. Null mientras pagada = false. */
    val fechaPago: Date? = null,
    /** Monto pagado. Null mientras pagada = false. */
    val montoPagado: Double? = null,
    /** Cuando fue creada la instancia. */
    val fechaCreacion: Date? = null
)
