/*
 * Holds the values read from one FEL DTE XML document as an immutable data class, with header data
 * for emitter, receiver, certifier and authorization, plus its line items. Currency, emission
 * date, DTE type, emitter NIT and name, the item list, grand total and authorization UUID are
 * non-null, so an instance cannot be built without them. All other header fields may be null.
 */
package gt.luisalbizures.gastochapin.importjson

import java.util.Date

/**
 * Resultado de parsear el XML de DTE (Factura Electrónica en Línea, Guatemala).
 *
 * Los montos van como Double.
 */
data class FelXmlParseado(
    val codigoMoneda: String,
    val fechaHoraEmision: Date,
    val tipoDte: String,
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
    val nitReceptor: String?,
    val nombreReceptor: String?,
    val direccionReceptor: String?,
    val codigoPostalReceptor: String?,
    val municipioReceptor: String?,
    val departamentoReceptor: String?,
    val paisReceptor: String?,
    val items: List<ItemParseado>,
    val totalIva: Double?,
    val granTotal: Double,
    val nitCertificador: String?,
    val nombreCertificador: String?,
    val numeroAutorizacionUuid: String,
    val numeroAutorizacionSerie: String?,
    val numeroAutorizacionNumero: String?,
    val fechaHoraCertificacion: Date?
) {
    /**
     * One parsed line item of the DTE. Quantity, unit price, price, discount and total are always
     * present as Double values, while the unit of measure and both IVA amounts may be null.
     */
    data class ItemParseado(
        val numeroLinea: Int,
        val bienOServicio: String,
        val cantidad: Double,
        val unidadMedida: String?,
        val descripcion: String,
        val precioUnitario: Double,
        val precio: Double,
        val descuento: Double,
        val total: Double,
        val ivaMontoGravable: Double?,
        val ivaMontoImpuesto: Double?
    )
}
