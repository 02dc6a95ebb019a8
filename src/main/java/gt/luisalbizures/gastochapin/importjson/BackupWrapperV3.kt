/*
 * Describes the top-level shape of a JSON backup: version and origin metadata, one profile, and a
 * list for each backup record type.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization rejects input missing any key; an empty list
 * must still appear as [].
 */
@Serializable
data class BackupWrapperV3(
    val version: Int,
    val tipo: String,
    val exportadoEn: String,
    val origen: String,
    val perfil: BackupPerfil,
    val gastos: List<BackupGasto>,
    val contratos: List<BackupContrato>,
    val instancias: List<BackupInstancia>,
    val facturasSatDetalle: List<BackupFacturaSatDetalle>,
    val facturasSatItems: List<BackupFacturaSatItem>,
    val comercios: List<BackupComercio>,
)
