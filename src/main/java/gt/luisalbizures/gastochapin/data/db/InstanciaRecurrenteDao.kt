/*
 * Room access to instancias_recurrentes, whose rows are grouped by contratoId, dated by
 * fechaVencimiento and flagged by pagada. Flow queries give live lists sorted by due date. Suspend
 * calls read a contract's latest or unpaid rows, check whether a due date is already present,
 * insert with replace, and delete single rows, a contract's unpaid rows or the whole table. Paid
 * rows survive the per-contract delete.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import java.util.Date

@Dao
interface InstanciaRecurrenteDao {

    @Query("SELECT * FROM instancias_recurrentes ORDER BY fechaVencimiento ASC")
    fun observarTodas(): Flow<List<InstanciaRecurrenteEntity>>

    /**
     * Here pagada = 0 keeps only the rows not marked paid, with the soonest due listed first.
     */
    @Query("SELECT * FROM instancias_recurrentes WHERE pagada = 0 ORDER BY fechaVencimiento ASC")
    fun observarPendientes(): Flow<List<InstanciaRecurrenteEntity>>

    @Query("SELECT * FROM instancias_recurrentes WHERE contratoId = :contratoId ORDER BY fechaVencimiento DESC")
    fun observarPorContrato(contratoId: String): Flow<List<InstanciaRecurrenteEntity>>

    /**
     * The row with the newest fechaVencimiento wins; returns null when the contract has no rows.
     */
    @Query("SELECT * FROM instancias_recurrentes WHERE contratoId = :contratoId ORDER BY fechaVencimiento DESC LIMIT 1")
    suspend fun obtenerUltimaDeContrato(contratoId: String): InstanciaRecurrenteEntity?

    @Query("SELECT COUNT(*) FROM instancias_recurrentes WHERE contratoId = :contratoId")
    suspend fun contarPorContrato(contratoId: String): Int

    /**
     * Only unpaid rows (pagada = 0) are returned.
     */
    @Query("SELECT * FROM instancias_recurrentes WHERE contratoId = :contratoId AND pagada = 0")
    suspend fun obtenerPendientesDeContrato(contratoId: String): List<InstanciaRecurrenteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertar(instancia: InstanciaRecurrenteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertarVarias(instancias: List<InstanciaRecurrenteEntity>)

    @Update
    suspend fun actualizar(instancia: InstanciaRecurrenteEntity)

    @Delete
    suspend fun eliminar(instancia: InstanciaRecurrenteEntity)

    @Query("DELETE FROM instancias_recurrentes WHERE id = :id")
    suspend fun eliminarPorId(id: String)

    /**
     * Returns a count rather than a Boolean, so callers test for a value above zero; the date must
     * equal the stored value exactly.
     */
    @Query("SELECT COUNT(*) FROM instancias_recurrentes WHERE contratoId = :contratoId AND fechaVencimiento = :fechaVencimiento")
    suspend fun existeConFecha(contratoId: String, fechaVencimiento: Date): Int

    /**
     * An unknown contratoId deletes nothing.
     */
    @Query("DELETE FROM instancias_recurrentes WHERE contratoId = :contratoId AND pagada = 0")
    suspend fun borrarPendientesDeContrato(contratoId: String)

    @Query("SELECT * FROM instancias_recurrentes ORDER BY fechaVencimiento DESC")
    suspend fun obtenerTodasSync(): List<InstanciaRecurrenteEntity>

    @Query("DELETE FROM instancias_recurrentes")
    suspend fun eliminarTodas()

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM instancias_recurrentes WHERE id = :id LIMIT 1")
    suspend fun obtenerPorId(id: String): InstanciaRecurrenteEntity?

    @Query("SELECT COUNT(*) FROM instancias_recurrentes")
    suspend fun contar(): Int
}
