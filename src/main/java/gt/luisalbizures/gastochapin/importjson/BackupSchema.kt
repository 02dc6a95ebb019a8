/*
 * Converts each stored record type and the user profile into a backup record and back, pairing
 * every toBackup extension with a toEntity or toPerfil that copies the same fields in reverse. Ids
 * and link fields such as gastoId, contratoId and comercioId pass through unchanged, so relations
 * between rows keep their original ids. Every Date field crosses the boundary as an ISO-8601
 * string through the private helpers, which decide how missing or malformed text is handled.
 * Profile currency and theme travel as their codigo strings.
 */
package gt.luisalbizures.gastochapin.importjson

import gt.luisalbizures.gastochapin.data.db.ComercioEntity
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleEntity
import gt.luisalbizures.gastochapin.data.db.FacturaSatItemEntity
import gt.luisalbizures.gastochapin.data.db.GastoEntity
import gt.luisalbizures.gastochapin.data.db.InstanciaRecurrenteEntity
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.model.TemaApp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Formateador ISO-8601 con zona horaria explícita (X = "-06:00" o "Z").
private fun isoFormatter() =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

/**
 * Every helper builds a fresh SimpleDateFormat through isoFormatter, so no formatter instance is
 * shared between calls or threads. Formatting uses the JVM default time zone, so the offset
 * written is the device's. The pattern has no milliseconds: in a UTC-6 zone an instant at
 * 10:15:30.250 becomes ...T10:15:30-06:00 and reads back as 10:15:30.000.
 */
private fun Date.toIso(): String = isoFormatter().format(this)
/**
 * Null dates stay null, so optional columns are written as null and get no placeholder.
 */
private fun Date?.toIsoOrNull(): String? = this?.let { isoFormatter().format(it) }
/**
 * Used for required fields. A string that fails to parse raises a ParseException, which
 * runCatching catches, and the result is Date(), the moment of restore, so the import does not
 * abort. Parsing honors the written offset, so ...T10:15:30-06:00 and ...T16:15:30Z give the same
 * instant.
 */
private fun String.parseIso(): Date = runCatching { isoFormatter().parse(this) }.getOrNull() ?: Date()
/**
 * Used for optional fields. Both null and unparseable text become null, so a bad optional date is
 * dropped, while a bad required one becomes the current time.
 */
private fun String?.parseIsoOrNull(): Date? = this?.let { runCatching { isoFormatter().parse(it) }.getOrNull() }

/**
 * Stores currency and theme as their codigo values; all other profile fields copy across as they
 * are.
 */
fun Perfil.toBackup() = BackupPerfil(
    nombre = nombre,
    correo = correo,
    telefono = telefono,
    monedaCodigo = moneda.codigo,
    presupuestoMensual = presupuestoMensual,
    temaCodigo = tema.codigo,
    onboardingCompletado = onboardingCompletado,
    notificacionesFacturasActivas = notificacionesFacturasActivas,
    notificacionesGastosActivas = notificacionesGastosActivas
)

/**
 * Rebuilds currency and theme from their codes through desdeCodigo, the reverse of toBackup; how
 * an unknown code is treated depends on those lookups.
 */
fun BackupPerfil.toPerfil() = Perfil(
    nombre = nombre,
    correo = correo,
    telefono = telefono,
    moneda = Moneda.desdeCodigo(monedaCodigo),
    presupuestoMensual = presupuestoMensual,
    tema = TemaApp.desdeCodigo(temaCodigo),
    onboardingCompletado = onboardingCompletado,
    notificacionesFacturasActivas = notificacionesFacturasActivas,
    notificacionesGastosActivas = notificacionesGastosActivas
)

/**
 * fecha is required and always written; the four other dates are optional and written as null when
 * absent. fotoPath is exported here even though restore discards it.
 */
fun GastoEntity.toBackup() = BackupGasto(
    id = id,
    monto = monto,
    tipo = tipo,
    fechaIso = fecha.toIso(),
    categoria = categoria,
    nota = nota,
    metodoPago = metodoPago,
    fotoPath = fotoPath,
    estadoFactura = estadoFactura,
    empresa = empresa,
    numeroAutorizacionSat = numeroAutorizacionSat,
    fechaEmisionFacturaIso = fechaEmisionFactura.toIsoOrNull(),
    fechaImportacionIso = fechaImportacion.toIsoOrNull(),
    fechaCreacionIso = fechaCreacion.toIsoOrNull(),
    comercioId = comercioId,
    fechaPresupuestoIso = fechaPresupuesto.toIsoOrNull()
)

/**
 * A malformed fechaIso restores the gasto dated at the time of import, while malformed optional
 * dates become null; comercioId is copied unchanged.
 */
fun BackupGasto.toEntity() = GastoEntity(
    id = id,
    monto = monto,
    tipo = tipo,
    fecha = fechaIso.parseIso(),
    categoria = categoria,
    nota = nota,
    metodoPago = metodoPago,
    fotoPath = null, // la ruta local de la foto no se restaura
    estadoFactura = estadoFactura,
    empresa = empresa,
    numeroAutorizacionSat = numeroAutorizacionSat,
    fechaEmisionFactura = fechaEmisionFacturaIso.parseIsoOrNull(),
    fechaImportacion = fechaImportacionIso.parseIsoOrNull(),
    fechaCreacion = fechaCreacionIso.parseIsoOrNull(),
    comercioId = comercioId,
    fechaPresupuesto = fechaPresupuestoIso.parseIsoOrNull()
)

/**
 * Only fechaCreacion is a date here, and it is required, so it always goes out as a full ISO
 * string.
 */
fun ContratoRecurrenteEntity.toBackup() = BackupContrato(
    id = id, nombre = nombre, empresa = empresa, tipo = tipo, monto = monto,
    frecuencia = frecuencia, diaVencimiento = diaVencimiento, activo = activo,
    fechaCreacionIso = fechaCreacion.toIso(), notas = notas,
    recordatorio3Dias = recordatorio3Dias, recordatorio1Dia = recordatorio1Dia
)

/**
 * An unparseable fechaCreacion becomes the restore time; diaVencimiento, frecuencia and the
 * reminder flags are copied without checks.
 */
fun BackupContrato.toEntity() = ContratoRecurrenteEntity(
    id = id, nombre = nombre, empresa = empresa, tipo = tipo, monto = monto,
    frecuencia = frecuencia, diaVencimiento = diaVencimiento, activo = activo,
    fechaCreacion = fechaCreacionIso.parseIso(), notas = notas,
    recordatorio3Dias = recordatorio3Dias, recordatorio1Dia = recordatorio1Dia
)

/**
 * fechaVencimiento is required; fechaPago and fechaCreacion may be null and are exported as null.
 */
fun InstanciaRecurrenteEntity.toBackup() = BackupInstancia(
    id = id, contratoId = contratoId, fechaVencimientoIso = fechaVencimiento.toIso(),
    monto = monto, pagada = pagada, fechaPagoIso = fechaPago.toIsoOrNull(),
    montoPagado = montoPagado, fechaCreacionIso = fechaCreacion.toIsoOrNull()
)

/**
 * contratoId is copied unchanged, so the instance stays tied to its contract by the original id; a
 * bad fechaVencimiento falls back to the restore time.
 */
fun BackupInstancia.toEntity() = InstanciaRecurrenteEntity(
    id = id, contratoId = contratoId, fechaVencimiento = fechaVencimientoIso.parseIso(),
    monto = monto, pagada = pagada, fechaPago = fechaPagoIso.parseIsoOrNull(),
    montoPagado = montoPagado, fechaCreacion = fechaCreacionIso.parseIsoOrNull()
)

/**
 * Copies every emitter, receiver, totals and certification field one to one. Only the two
 * timestamps change form: emission is required and certification is optional.
 */
fun FacturaSatDetalleEntity.toBackup() = BackupFacturaSatDetalle(
    id = id, gastoId = gastoId,
    nitEmisor = nitEmisor, nombreEmisor = nombreEmisor,
    nombreComercialEmisor = nombreComercialEmisor, afiliacionIvaEmisor = afiliacionIvaEmisor,
    codigoEstablecimientoEmisor = codigoEstablecimientoEmisor, correoEmisor = correoEmisor,
    direccionEmisor = direccionEmisor, codigoPostalEmisor = codigoPostalEmisor,
    municipioEmisor = municipioEmisor, departamentoEmisor = departamentoEmisor,
    paisEmisor = paisEmisor,
    nitReceptor = nitReceptor, nombreReceptor = nombreReceptor,
    direccionReceptor = direccionReceptor, codigoPostalReceptor = codigoPostalReceptor,
    municipioReceptor = municipioReceptor, departamentoReceptor = departamentoReceptor,
    paisReceptor = paisReceptor,
    codigoMoneda = codigoMoneda, tipoDte = tipoDte, totalIva = totalIva, granTotal = granTotal,
    nitCertificador = nitCertificador, nombreCertificador = nombreCertificador,
    numeroAutorizacionUuid = numeroAutorizacionUuid,
    numeroAutorizacionSerie = numeroAutorizacionSerie,
    numeroAutorizacionNumero = numeroAutorizacionNumero,
    fechaHoraCertificacionIso = fechaHoraCertificacion.toIsoOrNull(),
    fechaHoraEmisionIso = fechaHoraEmision.toIso()
)

/**
 * A bad emission timestamp becomes the restore time and a bad certification timestamp becomes
 * null; gastoId keeps the detail tied to its gasto's original id.
 */
fun BackupFacturaSatDetalle.toEntity() = FacturaSatDetalleEntity(
    id = id, gastoId = gastoId,
    nitEmisor = nitEmisor, nombreEmisor = nombreEmisor,
    nombreComercialEmisor = nombreComercialEmisor, afiliacionIvaEmisor = afiliacionIvaEmisor,
    codigoEstablecimientoEmisor = codigoEstablecimientoEmisor, correoEmisor = correoEmisor,
    direccionEmisor = direccionEmisor, codigoPostalEmisor = codigoPostalEmisor,
    municipioEmisor = municipioEmisor, departamentoEmisor = departamentoEmisor,
    paisEmisor = paisEmisor,
    nitReceptor = nitReceptor, nombreReceptor = nombreReceptor,
    direccionReceptor = direccionReceptor, codigoPostalReceptor = codigoPostalReceptor,
    municipioReceptor = municipioReceptor, departamentoReceptor = departamentoReceptor,
    paisReceptor = paisReceptor,
    codigoMoneda = codigoMoneda, tipoDte = tipoDte, totalIva = totalIva, granTotal = granTotal,
    nitCertificador = nitCertificador, nombreCertificador = nombreCertificador,
    numeroAutorizacionUuid = numeroAutorizacionUuid,
    numeroAutorizacionSerie = numeroAutorizacionSerie,
    numeroAutorizacionNumero = numeroAutorizacionNumero,
    fechaHoraCertificacion = fechaHoraCertificacionIso.parseIsoOrNull(),
    fechaHoraEmision = fechaHoraEmisionIso.parseIso()
)

/**
 * Items have no date fields, so this is a straight field copy that keeps gastoId and numeroLinea
 * as they were.
 */
fun FacturaSatItemEntity.toBackup() = BackupFacturaSatItem(
    id = id, gastoId = gastoId, numeroLinea = numeroLinea,
    bienOServicio = bienOServicio, cantidad = cantidad,
    unidadMedida = unidadMedida, descripcion = descripcion,
    precioUnitario = precioUnitario, precio = precio,
    descuento = descuento, total = total,
    ivaMontoGravable = ivaMontoGravable, ivaMontoImpuesto = ivaMontoImpuesto
)

/**
 * Exact reverse of the item export; quantity, price, discount and tax values pass through without
 * conversion.
 */
fun BackupFacturaSatItem.toEntity() = FacturaSatItemEntity(
    id = id, gastoId = gastoId, numeroLinea = numeroLinea,
    bienOServicio = bienOServicio, cantidad = cantidad,
    unidadMedida = unidadMedida, descripcion = descripcion,
    precioUnitario = precioUnitario, precio = precio,
    descuento = descuento, total = total,
    ivaMontoGravable = ivaMontoGravable, ivaMontoImpuesto = ivaMontoImpuesto
)

/**
 * All three dates are required and written in full.
 */
fun ComercioEntity.toBackup() = BackupComercio(
    id = id, nit = nit, nombreFiscal = nombreFiscal, nombreComercial = nombreComercial,
    nombrePersonalizado = nombrePersonalizado, categoriaSugerida = categoriaSugerida,
    primeraTransaccionIso = primeraTransaccion.toIso(),
    ultimaTransaccionIso = ultimaTransaccion.toIso(),
    totalAcumulado = totalAcumulado, cantidadTransacciones = cantidadTransacciones,
    fechaCreacionIso = fechaCreacion.toIso()
)

/**
 * When unparseable, each of the three dates falls back to the restore time on its own, so one bad
 * value does not affect the others. totalAcumulado and cantidadTransacciones are restored as
 * stored and are not recomputed.
 */
fun BackupComercio.toEntity() = ComercioEntity(
    id = id, nit = nit, nombreFiscal = nombreFiscal, nombreComercial = nombreComercial,
    nombrePersonalizado = nombrePersonalizado, categoriaSugerida = categoriaSugerida,
    primeraTransaccion = primeraTransaccionIso.parseIso(),
    ultimaTransaccion = ultimaTransaccionIso.parseIso(),
    totalAcumulado = totalAcumulado, cantidadTransacciones = cantidadTransacciones,
    fechaCreacion = fechaCreacionIso.parseIso()
)
