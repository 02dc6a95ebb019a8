package gt.luisalbizures.gastochapin.data.db

import java.util.Date

/**
 * Registro de un pago contra una factura.
 */
data class PagoFacturaEntity(
    val id: String,
    val facturaId: String,
    /** Fecha real en que se hizo el pago. */
    val fecha: Date,
    val monto: Double
)
