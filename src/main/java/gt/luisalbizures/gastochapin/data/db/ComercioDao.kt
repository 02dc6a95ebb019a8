/*
 * Reads and writes the comercios table. The observar queries return Flows that Room re-runs and
 * re-emits whenever the table changes, while the suspend queries return a one-time snapshot. Rows
 * are created by insertar or insertarVarios, and incrementarMetricas then advances their running
 * totals in place, one transaction per call.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ComercioDao {
    @Query("SELECT * FROM comercios ORDER BY nombreComercial ASC")
    fun observarTodos(): Flow<List<ComercioEntity>>

    @Query("SELECT * FROM comercios ORDER BY totalAcumulado DESC LIMIT :limit")
    fun observarTopPorMonto(limit: Int): Flow<List<ComercioEntity>>

    @Query("SELECT * FROM comercios ORDER BY nombreComercial ASC")
    suspend fun obtenerTodosSync(): List<ComercioEntity>

    @Query("SELECT * FROM comercios WHERE id = :id")
    suspend fun obtenerPorId(id: String): ComercioEntity?

    /**
     * IS, unlike =, also matches a null nombreComercial, which the unique index does not guard.
     */
    @Query("SELECT * FROM comercios WHERE nit = :nit AND nombreComercial IS :nombreComercial LIMIT 1")
    suspend fun obtenerPorNitYComercial(nit: String, nombreComercial: String?): ComercioEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertar(comercio: ComercioEntity)

    /**
     * IGNORE skips, without an error, any row that clashes on id or on (nit, nombreComercial).
     * insertar throws in the same case.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertarVarios(comercios: List<ComercioEntity>)

    @Update
    suspend fun actualizar(comercio: ComercioEntity)

    @Query("DELETE FROM comercios")
    suspend fun eliminarTodos()

    @Query("SELECT COUNT(*) FROM comercios")
    suspend fun contar(): Int

    /**
     * ultimaTransaccion only moves forward: a stored 1000 stays 1000 when fechaTransaccion is 800,
     * and becomes 1200 when it is 1200. totalAcumulado goes from 50.0 plus monto 25.5 to 75.5, and
     * the count goes from 3 to 4. An unknown id updates no row.
     */
    @Query("""
        UPDATE comercios
        SET ultimaTransaccion = CASE
            WHEN ultimaTransaccion > :fechaTransaccion THEN ultimaTransaccion
            ELSE :fechaTransaccion
        END,
        totalAcumulado = totalAcumulado + :monto,
        cantidadTransacciones = cantidadTransacciones + 1
        WHERE id = :comercioId
    """)
    suspend fun incrementarMetricas(comercioId: String, monto: Double, fechaTransaccion: Long)
}
