/*
 * Defines one row of the gastos table, keyed by a String id; the optional invoice, import and
 * comercio fields start as null, and estadoFactura starts as SIN_FACTURA.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "gastos")
data class GastoEntity(
    @PrimaryKey val id: String,
    val monto: Double,
    val tipo: String,
    val fecha: Date,
    val categoria: String,
    val nota: String?,
    val metodoPago: String,
    val fotoPath: String? = null,
    val estadoFactura: String = "SIN_FACTURA",
    val empresa: String? = null,
    val numeroAutorizacionSat: String? = null,
    val fechaEmisionFactura: Date? = null,
    val fechaImportacion: Date? = null,
    val fechaCreacion: Date? = null,
    val comercioId: String? = null,
    val fechaPresupuesto: Date? = null
)
