/*
 * Data access for the contratos_recurrentes table. It offers a Flow that re-emits the full list on
 * every change, suspend snapshot queries, and inserts, updates and deletes.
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
interface ContratoRecurrenteDao {
    @Query("SELECT * FROM contratos_recurrentes ORDER BY nombre ASC")
    fun observarTodos(): Flow<List<ContratoRecurrenteEntity>>

    @Query("SELECT * FROM contratos_recurrentes ORDER BY nombre ASC")
    suspend fun obtenerTodosSync(): List<ContratoRecurrenteEntity>

    /**
     * activo is stored as INTEGER, so 1 selects active rows. Results are sorted by diaVencimiento,
     * lowest day first.
     */
    @Query("SELECT * FROM contratos_recurrentes WHERE activo = 1 ORDER BY diaVencimiento ASC")
    suspend fun obtenerActivos(): List<ContratoRecurrenteEntity>

    @Query("SELECT * FROM contratos_recurrentes WHERE id = :id")
    suspend fun obtenerPorId(id: String): ContratoRecurrenteEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertar(contrato: ContratoRecurrenteEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertarVarios(contratos: List<ContratoRecurrenteEntity>)

    @Update
    suspend fun actualizar(contrato: ContratoRecurrenteEntity)

    @Delete
    suspend fun eliminar(contrato: ContratoRecurrenteEntity)

    @Query("DELETE FROM contratos_recurrentes")
    suspend fun eliminarTodos()

    @Query("SELECT COUNT(*) FROM contratos_recurrentes")
    suspend fun contar(): Int

    /**
     * This keeps the row and only drops it from obtenerActivos, whereas eliminar removes the row
     * itself.
     */
    @Query("UPDATE contratos_recurrentes SET activo = 0 WHERE id = :id")
    suspend fun desactivar(id: String)
}
