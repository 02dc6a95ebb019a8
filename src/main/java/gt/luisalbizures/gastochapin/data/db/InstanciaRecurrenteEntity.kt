package gt.luisalbizures.gastochapin.data.db

import java.util.Date

/**
 * Instancia concreta de un contrato recurrente con su fecha de vencimiento.
 *
 * - [montoPagado] es null mientras la instancia está pendiente. Al confirmar el pago se
 *   asigna el monto real (que puede diferir del [monto] estimado).
 */
data class InstanciaRecurrenteEntity(
    val id: String,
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
