/*
 * Room data access for the line items of a gasto's SAT invoice: items are written with
 * replace-on-conflict and read back either for one gasto in line order or all at once.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FacturaSatItemDao {

    /**
     * The row's gastoId must already exist in gastos, or the foreign key rejects the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertar(item: FacturaSatItemEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertarVarios(items: List<FacturaSatItemEntity>)

    @Query("SELECT * FROM facturas_sat_items WHERE gastoId = :gastoId ORDER BY numeroLinea ASC")
    suspend fun obtenerPorGasto(gastoId: String): List<FacturaSatItemEntity>

    @Query("SELECT * FROM facturas_sat_items")
    suspend fun obtenerTodosSync(): List<FacturaSatItemEntity>

    @Query("DELETE FROM facturas_sat_items")
    suspend fun eliminarTodos()
}
