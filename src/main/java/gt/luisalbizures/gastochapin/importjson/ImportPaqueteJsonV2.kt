/*
 * Serializable import package pairing a gasto with its detalle; absent items decode as empty.
 */
package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

@Serializable
data class ImportPaqueteJsonV2(
    val gasto: ImportGastoV2,
    val detalle: ImportDetalleSat,
    val items: List<ImportItemSat> = emptyList()
)
