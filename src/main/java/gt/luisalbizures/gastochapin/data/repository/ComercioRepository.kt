/*
 * Keeps one process-wide wrapper around the merchant DAO, passing reads straight through as flows
 * or suspend lookups. obtenerOCrear either returns the merchant already stored for a NIT and
 * commercial name or inserts a new one with zeroed totals. Each transaction is then recorded
 * through actualizarMetricas, which hands the increment to the DAO instead of reading and
 * rewriting the row here.
 */
package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.db.ComercioDao
import gt.luisalbizures.gastochapin.data.db.ComercioEntity
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Repositorio de comercios. Mantiene una tabla local con los comercios,
 * incluyendo metricas agregadas.
 */
class ComercioRepository private constructor(
    private val dao: ComercioDao
) {
    fun observarTodos(): Flow<List<ComercioEntity>> = dao.observarTodos()

    /**
     * n defaults to 5; the ordering and the limit are applied by the DAO query.
     */
    fun observarTopPorMonto(n: Int = 5): Flow<List<ComercioEntity>> = dao.observarTopPorMonto(n)

    suspend fun obtenerPorId(id: String): ComercioEntity? = dao.obtenerPorId(id)

    suspend fun contar(): Int = dao.contar()

    /**
     * Reutiliza el comercio existente (busqueda por NIT + nombre comercial) o lo crea.
     */
    suspend fun obtenerOCrear(
        nit: String,
        nombreFiscal: String,
        nombreComercial: String?
    ): ComercioEntity {
        // An existing row is returned unchanged, so a known merchant keeps its totals, dates and
        // id; the lookup key includes nombreComercial, which may be null.
        dao.obtenerPorNitYComercial(nit, nombreComercial)?.let { return it }
        // One Date instance feeds all three timestamps, so a new row starts with the first, last
        // and creation dates equal.
        val ahora = Date()
        // Totals start at 0.0 and the count at 0, so creating a merchant does not count the
        // transaction; callers still need actualizarMetricas for that.
        val nuevo = ComercioEntity(
            id = UUID.randomUUID().toString(),
            nit = nit,
            nombreFiscal = nombreFiscal,
            nombreComercial = nombreComercial,
            primeraTransaccion = ahora,
            ultimaTransaccion = ahora,
            totalAcumulado = 0.0,
            cantidadTransacciones = 0,
            fechaCreacion = ahora
        )
        dao.insertar(nuevo)
        return nuevo
    }

    /**
     * Incrementa las metricas del comercio con el monto y la fecha de la transaccion.
     */
    suspend fun actualizarMetricas(comercioId: String, monto: Double, fechaTransaccion: Date) {
        // The date is passed as epoch milliseconds from Date.time, and the addition happens in the
        // DAO's own update.
        dao.incrementarMetricas(comercioId, monto, fechaTransaccion.time)
    }

    suspend fun actualizarDatos(comercio: ComercioEntity) {
        dao.actualizar(comercio)
    }

    companion object {
        @Volatile private var INSTANCE: ComercioRepository? = null

        fun getInstance(context: Context): ComercioRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ComercioRepository(
                    dao = AppDatabase.getInstance(context.applicationContext).comercioDao()
                ).also { INSTANCE = it }
            }
    }
}
