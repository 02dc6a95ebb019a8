package gt.luisalbizures.gastochapin.importjson

import kotlinx.serialization.Serializable

/**
 * Cabecera fiscal SAT del backup en JSON. Los campos que defaultean a null pueden faltar en el
 * JSON; cualquier otro campo ausente hace fallar la lectura.
 */
@Serializable
data class BackupFacturaSatDetalle(
    val id: String,
    val gastoId: String,
    // Emisor
    val nitEmisor: String,
    val nombreEmisor: String,
    val nombreComercialEmisor: String? = null,
    val afiliacionIvaEmisor: String? = null,
    val codigoEstablecimientoEmisor: String? = null,
    val correoEmisor: String? = null,
    val direccionEmisor: String? = null,
    val codigoPostalEmisor: String? = null,
    val municipioEmisor: String? = null,
    val departamentoEmisor: String? = null,
    val paisEmisor: String? = null,
    // Receptor
    val nitReceptor: String? = null,
    val nombreReceptor: String? = null,
    val direccionReceptor: String? = null,
    val codigoPostalReceptor: String? = null,
    val municipioReceptor: String? = null,
    val departamentoReceptor: String? = null,
    val paisReceptor: String? = null,
    // Transacción
    val codigoMoneda: String,
    val tipoDte: String,
    val totalIva: Double? = null,
    val granTotal: Double,
    // Certificación
    val nitCertificador: String? = null,
    val nombreCertificador: String? = null,
    val numeroAutorizacionUuid: String,
    val numeroAutorizacionSerie: String? = null,
    val numeroAutorizacionNumero: String? = null,
    val fechaHoraCertificacionIso: String? = null,
    val fechaHoraEmisionIso: String
)
