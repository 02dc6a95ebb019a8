/*
 * Room data access for facturas_sat_detalle rows; every call suspends, so it must run inside a
 * coroutine.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FacturaSatDetalleDao {

    /**
     * Returns null when no row has this gastoId.
     */
    @Query("SELECT * FROM facturas_sat_detalle WHERE gastoId = :gastoId")
    suspend fun obtenerPorGasto(gastoId: String): FacturaSatDetalleEntity?

    @Query("SELECT * FROM facturas_sat_detalle")
    suspend fun obtenerTodosSync(): List<FacturaSatDetalleEntity>

    @Query("SELECT numeroAutorizacionUuid FROM facturas_sat_detalle")
    suspend fun listarUuids(): List<String>

    @Query("SELECT COUNT(*) FROM facturas_sat_detalle")
    suspend fun contar(): Int

    /**
     * A row that breaks a table constraint makes this insert throw.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertar(detalle: FacturaSatDetalleEntity)

    /**
     * Rows that break a constraint are skipped silently, and the rest of the batch still goes in.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertarVarios(detalles: List<FacturaSatDetalleEntity>)

    @Query("DELETE FROM facturas_sat_detalle")
    suspend fun eliminarTodos()
}
