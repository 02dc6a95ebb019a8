/*
 * Room entity for the comercios table, keyed by id, with a unique index on the pair nit and
 * nombreComercial. Its Date and total fields mirror the columns created in migration 8→9.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

@Entity(
    tableName = "comercios",
    indices = [Index(value = ["nit", "nombreComercial"], unique = true)]
)
data class ComercioEntity(
    @PrimaryKey val id: String,
    val nit: String,
    val nombreFiscal: String,
    val nombreComercial: String?,
    val nombrePersonalizado: String? = null,
    val categoriaSugerida: String? = null,
    val primeraTransaccion: Date,
    val ultimaTransaccion: Date,
    val totalAcumulado: Double,
    val cantidadTransacciones: Int,
    val fechaCreacion: Date
)
