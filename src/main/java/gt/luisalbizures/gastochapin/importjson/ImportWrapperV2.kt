package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/** Wrapper exterior del JSON v2: contiene la lista de facturas exportadas. */
@Serializable
data class ImportWrapperV2(
    val version: Int,
    val exportadoEn: String,
    val origen: String,
    val totalFacturas: Int,
    val facturas: List<ImportPaqueteJsonV2>,
)
