/*
 * Room table row for a single bill with its next due date; both reminder flags default to true
 * when omitted.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "facturas")
data class FacturaEntity(
    @PrimaryKey val id: String,
    val nombre: String,
    val empresa: String,
    val tipo: String,
    val monto: Double,
    val frecuencia: String,
    val fechaVencimientoProxima: Date,
    val notas: String? = null,
    val recordatorio3Dias: Boolean = true,
    val recordatorio1Dia: Boolean = true
)
