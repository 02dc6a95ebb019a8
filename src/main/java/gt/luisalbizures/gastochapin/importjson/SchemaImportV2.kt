/*
 * Converts between the V2 JSON import package and the app's expense model with its SAT invoice
 * entities, in both directions. aPaqueteSat builds a Gasto, one detail entity and the item
 * entities from a parsed package, all linked by one new gastoId. construirPaqueteJson reverses
 * that mapping from entities already loaded, and construirWrapperV2 wraps several packages for
 * export. Dates travel as ISO-8601 text: export writes a single pattern with an offset, while
 * import tries several patterns so that values with milliseconds or without an offset are also
 * read.
 */
package gt.luisalbizures.gastochapin.importjson

import gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleEntity
import gt.luisalbizures.gastochapin.data.db.FacturaSatItemEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Every id is a fresh random UUID, so importing the same package twice yields two separate
 * expenses rather than replacing one; nothing is stored here, the caller persists the result.
 */
fun ImportPaqueteJsonV2.aPaqueteSat(): GastoRepository.ImportPaqueteSat {
    // One id is shared by the expense, its detail and every item, which is the only link between
    // the three records.
    val gastoId = UUID.randomUUID().toString()
    // An unreadable date becomes the current time instead of failing the import; this fecha is
    // also the fallback for fechaHoraEmision below.
    val fecha = parseFechaIso(gasto.fecha) ?: Date()
    // valueOf is case-sensitive and throws on any name that is not an exact enum constant, so a
    // mismatched tipo or categoria quietly becomes GASTO or OTROS; fechaImportacion is always the
    // moment of import.
    val gastoImportado = Gasto(
        monto = gasto.monto,
        tipo = runCatching { Gasto.Tipo.valueOf(gasto.tipo) }.getOrDefault(Gasto.Tipo.GASTO),
        fecha = fecha,
        categoria = runCatching { Categoria.valueOf(gasto.categoria) }.getOrDefault(Categoria.OTROS),
        nota = gasto.nota,
        metodoPago = gasto.metodoPago,
        id = gastoId,
        estadoFactura = EstadoFactura.desdeCodigo(gasto.estadoFactura),
        empresa = gasto.empresa,
        numeroAutorizacionSat = gasto.numeroAutorizacionSat,
        fechaEmisionFactura = gasto.fechaEmisionFactura?.let { parseFechaIso(it) },
        fechaImportacion = Date(),
    )
    // Detail fields are copied as they are; only the two dates are parsed, with
    // fechaHoraCertificacion left null when it is absent or unreadable.
    val detalleEntity = FacturaSatDetalleEntity(
        id = UUID.randomUUID().toString(),
        gastoId = gastoId,
        nitEmisor = detalle.nitEmisor,
        nombreEmisor = detalle.nombreEmisor,
        nombreComercialEmisor = detalle.nombreComercialEmisor,
        afiliacionIvaEmisor = detalle.afiliacionIvaEmisor,
        codigoEstablecimientoEmisor = detalle.codigoEstablecimientoEmisor,
        correoEmisor = detalle.correoEmisor,
        direccionEmisor = detalle.direccionEmisor,
        codigoPostalEmisor = detalle.codigoPostalEmisor,
        municipioEmisor = detalle.municipioEmisor,
        departamentoEmisor = detalle.departamentoEmisor,
        paisEmisor = detalle.paisEmisor,
        nitReceptor = detalle.nitReceptor,
        nombreReceptor = detalle.nombreReceptor,
        direccionReceptor = detalle.direccionReceptor,
        codigoPostalReceptor = detalle.codigoPostalReceptor,
        municipioReceptor = detalle.municipioReceptor,
        departamentoReceptor = detalle.departamentoReceptor,
        paisReceptor = detalle.paisReceptor,
        codigoMoneda = detalle.codigoMoneda,
        tipoDte = detalle.tipoDte,
        totalIva = detalle.totalIva,
        granTotal = detalle.granTotal,
        nitCertificador = detalle.nitCertificador,
        nombreCertificador = detalle.nombreCertificador,
        numeroAutorizacionUuid = detalle.numeroAutorizacionUuid,
        numeroAutorizacionSerie = detalle.numeroAutorizacionSerie,
        numeroAutorizacionNumero = detalle.numeroAutorizacionNumero,
        fechaHoraCertificacion = detalle.fechaHoraCertificacion?.let { parseFechaIso(it) },
        fechaHoraEmision = parseFechaIso(detalle.fechaHoraEmision) ?: fecha,
    )
    // Each item keeps its own numeroLinea and gets its own id, and an empty items list produces an
    // empty entity list.
    val itemsEntity = items.map { i ->
        FacturaSatItemEntity(
            id = UUID.randomUUID().toString(),
            gastoId = gastoId,
            numeroLinea = i.numeroLinea,
            bienOServicio = i.bienOServicio,
            cantidad = i.cantidad,
            unidadMedida = i.unidadMedida,
            descripcion = i.descripcion,
            precioUnitario = i.precioUnitario,
            precio = i.precio,
            descuento = i.descuento,
            total = i.total,
            ivaMontoGravable = i.ivaMontoGravable,
            ivaMontoImpuesto = i.ivaMontoImpuesto,
        )
    }
    // The three parts are returned together so the caller can save the expense and its invoice
    // data as one unit.
    return GastoRepository.ImportPaqueteSat(gastoImportado, detalleEntity, itemsEntity)
}

// Prueba cada patrón ISO en orden y devuelve la primera fecha que se pueda leer.
private fun parseFechaIso(iso: String): Date? {
    // Patterns are tried in this order: with an offset, then with milliseconds and an offset, then
    // with neither. A value ending in milliseconds and Z fails the first pattern at the dot and
    // matches the second; a value with no offset matches only the third and is read in the JVM
    // default time zone.
    val patrones = listOf(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
    )
    for (p in patrones) {
        // runCatching absorbs the ParseException from a failed pattern, and because it is inline,
        // the return inside exits parseFechaIso on the first success.
        runCatching {
            return SimpleDateFormat(p, Locale.US).parse(iso)
        }
    }
    // Reached only when no pattern fits, including an empty or malformed string.
    return null
}

/**
 * A new SimpleDateFormat on each call avoids sharing that non-thread-safe class. Output uses the
 * JVM default time zone and drops milliseconds, which is the shape the first import pattern reads
 * back.
 */
private fun fechaAIso(fecha: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(fecha)
/**
 * A null date stays null, so optional dates round-trip as absent rather than as the current time.
 */
private fun fechaAIsoOpcional(fecha: Date?): String? = fecha?.let { fechaAIso(it) }

/**
 * Toma las entidades que ya están cargadas en memoria.
 */
fun construirPaqueteJson(
    gasto: Gasto,
    detalle: FacturaSatDetalleEntity,
    items: List<FacturaSatItemEntity>,
): ImportPaqueteJsonV2 = ImportPaqueteJsonV2(
    gasto = ImportGastoV2(
        monto = gasto.monto,
        tipo = gasto.tipo.name,
        fecha = fechaAIso(gasto.fecha),
        categoria = gasto.categoria.name,
        nota = gasto.nota,
        metodoPago = gasto.metodoPago,
        estadoFactura = gasto.estadoFactura.codigo,
        empresa = gasto.empresa,
        numeroAutorizacionSat = gasto.numeroAutorizacionSat,
        fechaEmisionFactura = fechaAIsoOpcional(gasto.fechaEmisionFactura),
    ),
    detalle = ImportDetalleSat(
        nitEmisor = detalle.nitEmisor,
        nombreEmisor = detalle.nombreEmisor,
        nombreComercialEmisor = detalle.nombreComercialEmisor,
        afiliacionIvaEmisor = detalle.afiliacionIvaEmisor,
        codigoEstablecimientoEmisor = detalle.codigoEstablecimientoEmisor,
        correoEmisor = detalle.correoEmisor,
        direccionEmisor = detalle.direccionEmisor,
        codigoPostalEmisor = detalle.codigoPostalEmisor,
        municipioEmisor = detalle.municipioEmisor,
        departamentoEmisor = detalle.departamentoEmisor,
        paisEmisor = detalle.paisEmisor,
        nitReceptor = detalle.nitReceptor,
        nombreReceptor = detalle.nombreReceptor,
        direccionReceptor = detalle.direccionReceptor,
        codigoPostalReceptor = detalle.codigoPostalReceptor,
        municipioReceptor = detalle.municipioReceptor,
        departamentoReceptor = detalle.departamentoReceptor,
        paisReceptor = detalle.paisReceptor,
        codigoMoneda = detalle.codigoMoneda,
        tipoDte = detalle.tipoDte,
        totalIva = detalle.totalIva,
        granTotal = detalle.granTotal,
        nitCertificador = detalle.nitCertificador,
        nombreCertificador = detalle.nombreCertificador,
        numeroAutorizacionUuid = detalle.numeroAutorizacionUuid,
        numeroAutorizacionSerie = detalle.numeroAutorizacionSerie,
        numeroAutorizacionNumero = detalle.numeroAutorizacionNumero,
        fechaHoraCertificacion = fechaAIsoOpcional(detalle.fechaHoraCertificacion),
        fechaHoraEmision = fechaAIso(detalle.fechaHoraEmision),
    ),
    items = items.map { i ->
        ImportItemSat(
            numeroLinea = i.numeroLinea,
            bienOServicio = i.bienOServicio,
            cantidad = i.cantidad,
            unidadMedida = i.unidadMedida,
            descripcion = i.descripcion,
            precioUnitario = i.precioUnitario,
            precio = i.precio,
            descuento = i.descuento,
            total = i.total,
            ivaMontoGravable = i.ivaMontoGravable,
            ivaMontoImpuesto = i.ivaMontoImpuesto,
        )
    },
)

/**
 * totalFacturas always equals facturas.size, and version is fixed at 2 to match the V2 package types.
 */
fun construirWrapperV2(paquetes: List<ImportPaqueteJsonV2>): ImportWrapperV2 = ImportWrapperV2(
    version = 2,
    exportadoEn = fechaAIso(Date()),
    origen = "GastoChapin app",
    totalFacturas = paquetes.size,
    facturas = paquetes,
)
