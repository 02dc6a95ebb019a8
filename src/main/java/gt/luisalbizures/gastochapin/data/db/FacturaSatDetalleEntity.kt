/*
 * Room entity holding the certified invoice details that belong to one expense row, with issuer,
 * receiver, transaction totals and certification data kept as flat columns of table
 * facturas_sat_detalle.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * gastoId must match an existing GastoEntity id, and deleting that expense deletes its detail row
 * too; the unique index allows at most one detail row per expense.
 */
@Entity(
    tableName = "facturas_sat_detalle",
    foreignKeys = [
        ForeignKey(
            entity = GastoEntity::class,
            parentColumns = ["id"],
            childColumns = ["gastoId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["gastoId"], unique = true)]
)
/**
 * Only the issuer NIT and name, currency code, document type, grand total, authorization UUID and
 * emission time are required; every other field may be null.
 */
data class FacturaSatDetalleEntity(
    @PrimaryKey val id: String,
    val gastoId: String,
    // Emisor
    val nitEmisor: String,
    val nombreEmisor: String,
    val nombreComercialEmisor: String?,
    val afiliacionIvaEmisor: String?,
    val codigoEstablecimientoEmisor: String?,
    val correoEmisor: String?,
    val direccionEmisor: String?,
    val codigoPostalEmisor: String?,
    val municipioEmisor: String?,
    val departamentoEmisor: String?,
    val paisEmisor: String?,
    // Receptor
    val nitReceptor: String?,
    val nombreReceptor: String?,
    val direccionReceptor: String?,
    val codigoPostalReceptor: String?,
    val municipioReceptor: String?,
    val departamentoReceptor: String?,
    val paisReceptor: String?,
    // Transacción
    val codigoMoneda: String,
    val tipoDte: String,
    val totalIva: Double?,
    val granTotal: Double,
    // Certificación
    val nitCertificador: String?,
    val nombreCertificador: String?,
    val numeroAutorizacionUuid: String,
    val numeroAutorizacionSerie: String?,
    val numeroAutorizacionNumero: String?,
    val fechaHoraCertificacion: Date?,
    val fechaHoraEmision: Date
)
