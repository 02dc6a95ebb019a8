/*
 * Room table row for a recurring contract with its amount, frequency and due day; activo and both
 * reminder flags default to true when omitted.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Id is the primary key, so two rows cannot share an id.
 */
@Entity(tableName = "contratos_recurrentes")
data class ContratoRecurrenteEntity(
    @PrimaryKey val id: String,
    val nombre: String,
    val empresa: String,
    val tipo: String,
    val monto: Double,
    val frecuencia: String,
    val diaVencimiento: Int,
    val activo: Boolean = true,
    val fechaCreacion: Date,
    val notas: String? = null,
    val recordatorio3Dias: Boolean = true,
    val recordatorio1Dia: Boolean = true
)
