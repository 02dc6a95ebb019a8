/*
 * Room access to the gastos table. Flow queries give live lists sorted newest first that re-emit
 * when the table changes. Suspend calls insert, update and delete rows and run one-shot lookups,
 * such as invoiced gastos that have no comercio. Deletes and replacing inserts cascade to the
 * gasto's facturas_sat_items rows.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GastoDao {

    @Query("SELECT * FROM gastos ORDER BY fecha DESC")
    fun observarTodos(): Flow<List<GastoEntity>>

    @Query("SELECT * FROM gastos WHERE categoria = :categoria ORDER BY fecha DESC")
    fun observarPorCategoria(categoria: String): Flow<List<GastoEntity>>

    @Query("SELECT COUNT(*) FROM gastos")
    suspend fun contar(): Int

    /**
     * REPLACE deletes the conflicting row before inserting. That delete cascades, so re-inserting
     * an existing gasto removes its facturas_sat_items.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertar(gasto: GastoEntity)

    /**
     * Each replaced row cascades in the same way as insertar.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertarVarios(gastos: List<GastoEntity>)

    @Update
    suspend fun actualizar(gasto: GastoEntity)

    @Delete
    suspend fun eliminar(gasto: GastoEntity)

    @Query("DELETE FROM gastos WHERE id = :id")
    suspend fun eliminarPorId(id: String)

    /**
     * If gastoId is unknown, no row matches and nothing changes.
     */
    @Query("UPDATE gastos SET comercioId = :comercioId WHERE id = :gastoId")
    suspend fun actualizarComercioId(gastoId: String, comercioId: String)

    /**
     * Returns every non-null authorization number, duplicates included, since gastos declares no
     * unique index on that column.
     */
    @Query("SELECT numeroAutorizacionSat FROM gastos WHERE numeroAutorizacionSat IS NOT NULL")
    suspend fun numerosSatExistentes(): List<String>

    /**
     * Matches the exact text CON_FACTURA, so estadoFactura must hold that spelling for a row to
     * count.
     */
    @Query("SELECT * FROM gastos WHERE estadoFactura = 'CON_FACTURA'")
    suspend fun obtenerConFactura(): List<GastoEntity>

    @Query("SELECT * FROM gastos WHERE estadoFactura = 'CON_FACTURA' AND comercioId IS NULL")
    suspend fun obtenerConFacturaSinComercio(): List<GastoEntity>

    @Query("SELECT * FROM gastos")
    suspend fun obtenerTodosSync(): List<GastoEntity>

    @Query("DELETE FROM gastos")
    suspend fun eliminarTodos()
}
