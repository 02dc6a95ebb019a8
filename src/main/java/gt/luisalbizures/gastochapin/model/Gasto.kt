package gt.luisalbizures.gastochapin.model

import java.io.Serializable
import java.util.Date
import java.util.UUID

/**
 * Serializable, so renaming or retyping fields affects previously stored instances. Without an
 * explicit id each instance gets a new random UUID, while copy() keeps the existing one.
 */
data class Gasto(
    val monto: Double,
    val tipo: Tipo,
    val fecha: Date,
    val categoria: Categoria,
    val nota: String?,
    val metodoPago: String = "Efectivo",
    val id: String = UUID.randomUUID().toString(),
    val fotoPath: String? = null,
    val estadoFactura: EstadoFactura = EstadoFactura.SIN_FACTURA,
    val empresa: String? = null,
    val numeroAutorizacionSat: String? = null,
    val fechaEmisionFactura: Date? = null,
    val fechaImportacion: Date? = null,
    // Momento en que se registró el gasto.
    val fechaCreacion: Date? = null,
    // Id del comercio comprado. Nullable: el gasto puede quedar sin vincular.
    val comercioId: String? = null,
    // Fecha de compra proyectada para un gasto-PRESUPUESTO: cuándo
    // piensas comprarlo en el futuro. null en gastos comunes.
    val fechaPresupuesto: Date? = null
) : Serializable {

    // Si el gasto tiene fecha de presupuesto la usa, si no cae a la fecha
    // del evento.
    val fechaEfectiva: Date get() = fechaPresupuesto ?: fecha

    /**
     * Enum constants serialize by name, so renaming one breaks reading stored instances that use
     * it.
     */
    enum class Tipo {
        GASTO,
        INGRESO
    }

    companion object {
        const val EXTRA_KEY = "extra_gasto"
        /**
         * Changing this value makes older serialized instances fail to deserialize.
         */
        private const val serialVersionUID: Long = 2L
    }
}
