/*
 * Reads an FEL (DTE) invoice XML in one forward pass with Android's pull parser and returns a
 * FelXmlParseado. The loop in parse keeps local variables for the header, issuer, receiver, items,
 * taxes and certification. Two boolean flags decide whether the shared address tags belong to the
 * issuer or the receiver. An ItemBuilder gathers one item's child tags until that item closes.
 * Date text goes through parsearFechaIso, which first trims fractional seconds with
 * truncarFraccionSegundo, and required fields are checked only after the whole document has been
 * read.
 */
package gt.luisalbizures.gastochapin.importjson

import android.annotation.SuppressLint
import android.util.Xml
import gt.luisalbizures.gastochapin.importjson.FelXmlParseado.ItemParseado
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Parser del XML FEL (DTE).
 *
 * Lee directamente los nombres de los elementos y atributos del esquema
 * FEL (prefijo `dte:`, sin procesar namespaces). Los elementos opcionales
 * ausentes quedan en `null` o con su valor por defecto.
 */
object FelXmlParser {

    /**
     * Parsear un XML FEL completo a un [FelXmlParseado].
     *
     * @throws IllegalArgumentException si falta NumeroAutorizacion,
     *   NITEmisor o NombreEmisor.
     * @throws IllegalStateException si falta FechaHoraEmision.
     */
    fun parse(input: InputStream): FelXmlParseado {
        val parser = Xml.newPullParser()
        // With namespace processing off, parser.name returns the prefixed name such as "dte:Item",
        // so the branches below match the literal "dte:" prefix; a document that used another
        // prefix for the same namespace would match none of them.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")

        // These defaults apply when DatosGenerales is absent or lacks the attribute.
        var currencyCode = "GTQ"
        var documentType = "FACT"
        // Stays null if DatosGenerales is missing or its date matches no pattern, and checkNotNull
        // after the loop then throws.
        var fechaHoraEmision: Date? = null

        // Empty strings act as "not seen" markers for the require checks after the loop.
        var emisorNit = ""
        var emisorNombre = ""
        var emisorCodigoEstablecimiento: String? = null
        var emisorNombreComercial: String? = null
        var emisorAfiliacionIva: String? = null
        var emisorDireccion: String? = null
        var emisorCorreo: String? = null
        var emisorCodigoPostal: String? = null
        var emisorMunicipio: String? = null
        var emisorDepartamento: String? = null
        var emisorPais: String? = null

        var receptorIdTributario: String? = null
        var receptorNombre: String? = null
        var receptorDireccion: String? = null
        var receptorCodigoPostal: String? = null
        var receptorMunicipio: String? = null
        var receptorDepartamento: String? = null
        var receptorPais: String? = null

        val items = mutableListOf<ItemParseado>()
        // Set only by a TotalImpuesto whose NombreCorto is "IVA"; otherwise it is passed on as
        // null.
        var ivaTotalImpuesto: Double? = null
        // Falls back to 0.0 when GranTotal is missing or not numeric.
        var granTotal = 0.0

        var certificadorNit: String? = null
        var certificadorNombre: String? = null
        var numeroAutorizacion = ""
        var serie: String? = null
        var numero: String? = null
        var fechaHoraCertificacion: Date? = null

        // Address children such as Direccion and Pais use the same tag names for both parties, so
        // these flags record which address block is currently open.
        var enEmisor = false
        var enReceptor = false
        // Null outside an item, so item child tags found elsewhere are skipped through the safe
        // calls.
        var itemActual: ItemBuilder? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "dte:DatosGenerales" -> {
                        // Read from attributes, so the parser stays on the start tag and the
                        // loop's next() continues normally.
                        currencyCode = parser.getAttributeValue(null, "CodigoMoneda") ?: "GTQ"
                        documentType = parser.getAttributeValue(null, "Tipo") ?: "FACT"
                        // An unparseable date yields null here, which leaves the emission date
                        // unset.
                        parser.getAttributeValue(null, "FechaHoraEmision")?.let {
                            fechaHoraEmision = parsearFechaIso(it)
                        }
                    }
                    "dte:Emisor" -> {
                        // A missing attribute becomes an empty string and later fails require.
                        emisorNit = parser.getAttributeValue(null, "NITEmisor") ?: ""
                        emisorNombre = parser.getAttributeValue(null, "NombreEmisor") ?: ""
                        emisorNombreComercial = parser.getAttributeValue(null, "NombreComercial")
                        emisorAfiliacionIva = parser.getAttributeValue(null, "AfiliacionIVA")
                        emisorCodigoEstablecimiento = parser.getAttributeValue(null, "CodigoEstablecimiento")
                        emisorCorreo = parser.getAttributeValue(null, "CorreoEmisor")
                    }
                    "dte:DireccionEmisor" -> enEmisor = true
                    "dte:DireccionReceptor" -> enReceptor = true
                    "dte:Receptor" -> {
                        receptorIdTributario = parser.getAttributeValue(null, "IDReceptor")
                        receptorNombre = parser.getAttributeValue(null, "NombreReceptor")
                    }
                    "dte:Item" -> itemActual = ItemBuilder(
                        numeroLinea = parser.getAttributeValue(null, "NumeroLinea")?.toIntOrNull() ?: 0,
                        bienOServicio = parser.getAttributeValue(null, "BienOServicio") ?: "B"
                    )
                    "dte:Cantidad" -> itemActual?.cantidad = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                    "dte:UnidadMedida" -> itemActual?.unidadMedida = parser.nextText().trim().ifBlank { null }
                    "dte:Descripcion" -> itemActual?.descripcion = parser.nextText().trim()
                    "dte:PrecioUnitario" -> itemActual?.precioUnitario = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                    "dte:Precio" -> itemActual?.precio = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                    "dte:Descuento" -> itemActual?.descuento = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                    "dte:Total" -> {
                        // El texto se consume aunque no haya un item abierto.
                        val total = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                        // Outside an item, the total is read and then dropped.
                        itemActual?.total = total
                    }
                    "dte:Direccion" -> {
                        // With neither flag set, the value is discarded; with only DireccionEmisor
                        // open, it goes to the issuer.
                        val valor = parser.nextText().trim().ifBlank { null }
                        if (enEmisor) emisorDireccion = valor
                        if (enReceptor) receptorDireccion = valor
                    }
                    "dte:CodigoPostal" -> {
                        val valor = parser.nextText().trim().ifBlank { null }
                        if (enEmisor) emisorCodigoPostal = valor
                        if (enReceptor) receptorCodigoPostal = valor
                    }
                    "dte:Municipio" -> {
                        val valor = parser.nextText().trim().ifBlank { null }
                        if (enEmisor) emisorMunicipio = valor
                        if (enReceptor) receptorMunicipio = valor
                    }
                    "dte:Departamento" -> {
                        val valor = parser.nextText().trim().ifBlank { null }
                        if (enEmisor) emisorDepartamento = valor
                        if (enReceptor) receptorDepartamento = valor
                    }
                    "dte:Pais" -> {
                        val valor = parser.nextText().trim().ifBlank { null }
                        if (enEmisor) emisorPais = valor
                        if (enReceptor) receptorPais = valor
                    }
                    "dte:MontoGravable" -> itemActual?.ivaMontoGravable = parser.nextText().trim().toDoubleOrNull()
                    "dte:MontoImpuesto" -> itemActual?.ivaMontoImpuesto = parser.nextText().trim().toDoubleOrNull()
                    "dte:TotalImpuesto" -> {
                        // Taxes with any other NombreCorto are ignored, and a later IVA entry
                        // overwrites an earlier one.
                        if (parser.getAttributeValue(null, "NombreCorto") == "IVA") {
                            ivaTotalImpuesto = parser.getAttributeValue(null, "TotalMontoImpuesto")?.toDoubleOrNull()
                        }
                    }
                    "dte:GranTotal" -> granTotal = parser.nextText().trim().toDoubleOrNull() ?: 0.0
                    "dte:NombreCertificador" -> certificadorNombre = parser.nextText().trim()
                    "dte:NITCertificador" -> certificadorNit = parser.nextText().trim()
                    "dte:FechaHoraCertificacion" -> fechaHoraCertificacion = parsearFechaIso(parser.nextText().trim())
                    "dte:NumeroAutorizacion" -> {
                        // Attributes must be read before nextText, because after it the parser is
                        // on the END_TAG and start-tag attributes are no longer available.
                        serie = parser.getAttributeValue(null, "Serie")
                        numero = parser.getAttributeValue(null, "Numero")
                        numeroAutorizacion = parser.nextText().trim()
                    }
                }
                // Only the three elements below reach this branch; their end tags are not consumed
                // by nextText.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "dte:DireccionEmisor" -> enEmisor = false
                    "dte:DireccionReceptor" -> enReceptor = false
                    "dte:Item" -> {
                        // The finished item is appended in document order, and the builder is
                        // cleared so stray child tags after it are ignored.
                        itemActual?.let { items += it.build() }
                        itemActual = null
                    }
                }
            }
            // Advancing here also steps past the END_TAG left by any nextText call.
            event = parser.next()
        }

        // The checks run in this order, so the first missing field decides the exception message.
        require(numeroAutorizacion.isNotEmpty()) {
            "XML FEL inválido: falta NumeroAutorizacion (UUID)"
        }
        require(emisorNit.isNotEmpty()) {
            "XML FEL inválido: falta NITEmisor"
        }
        require(emisorNombre.isNotEmpty()) {
            "XML FEL inválido: falta NombreEmisor"
        }
        // This throws IllegalStateException, unlike the three require calls above, which throw
        // IllegalArgumentException.
        checkNotNull(fechaHoraEmision) {
            "XML FEL inválido: falta FechaHoraEmision"
        }

        return FelXmlParseado(
            codigoMoneda = currencyCode,
            fechaHoraEmision = fechaHoraEmision,
            tipoDte = documentType,
            nitEmisor = emisorNit,
            nombreEmisor = emisorNombre,
            nombreComercialEmisor = emisorNombreComercial,
            afiliacionIvaEmisor = emisorAfiliacionIva,
            codigoEstablecimientoEmisor = emisorCodigoEstablecimiento,
            correoEmisor = emisorCorreo,
            direccionEmisor = emisorDireccion,
            codigoPostalEmisor = emisorCodigoPostal,
            municipioEmisor = emisorMunicipio,
            departamentoEmisor = emisorDepartamento,
            paisEmisor = emisorPais,
            nitReceptor = receptorIdTributario,
            nombreReceptor = receptorNombre,
            direccionReceptor = receptorDireccion,
            codigoPostalReceptor = receptorCodigoPostal,
            municipioReceptor = receptorMunicipio,
            departamentoReceptor = receptorDepartamento,
            paisReceptor = receptorPais,
            items = items,
            totalIva = ivaTotalImpuesto,
            granTotal = granTotal,
            nitCertificador = certificadorNit,
            nombreCertificador = certificadorNombre,
            numeroAutorizacionUuid = numeroAutorizacion,
            numeroAutorizacionSerie = serie,
            numeroAutorizacionNumero = numero,
            fechaHoraCertificacion = fechaHoraCertificacion
        )
    }

    /**
     * Acepta ISO-8601 con zona horaria explícita (`-06:00`) o sin ella
     * (interpretado como hora de Guatemala).
     */
    @SuppressLint("SimpleDateFormat")
    private fun parsearFechaIso(iso: String): Date? {
        // The fraction is trimmed first because the "SSS" patterns below expect exactly three
        // digits; for example, "10:15:30.597567-06:00" becomes "10:15:30.597-06:00".
        val normalizado = truncarFraccionSegundo(iso)
        // XXX accepts offsets such as "-06:00" or "Z".
        val conOffset = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )
        val sinOffset = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        // These patterns are tried first: SimpleDateFormat.parse(String) may stop before the end
        // of its input, so a pattern without an offset could match an offset string and ignore the
        // offset.
        for (patron in conOffset) {
            // A new formatter is built for each attempt, and runCatching turns a ParseException
            // into null so the next pattern is tried.
            runCatching { SimpleDateFormat(patron, Locale.US).parse(normalizado) }
                .getOrNull()?.let { return it }
        }
        for (patron in sinOffset) {
            runCatching {
                val formato = SimpleDateFormat(patron, Locale.US)
                // Only text without an explicit offset is read in the America/Guatemala zone.
                formato.timeZone = TimeZone.getTimeZone("America/Guatemala")
                formato.parse(normalizado)
            }
                .getOrNull()?.let { return it }
        }
        // Reached when no pattern matches; callers keep the date as null.
        return null
    }

    /**
     * Normaliza la fracción de segundo a exactamente 3 dígitos (exigido por
     * `SSS`): el XML puede traer 1, 2 o más dígitos (`.597567` son seis).
     */
    private fun truncarFraccionSegundo(iso: String): String =
        Regex("""(\d{2}:\d{2}:\d{2})\.(\d+)""").replace(iso) {
            "${it.groupValues[1]}.${it.groupValues[2].take(3).padEnd(3, '0')}"
        }

    /** Acumulador mutable de un `<dte:Item>` hasta que cierra la etiqueta. */
    private class ItemBuilder(
        val numeroLinea: Int,
        val bienOServicio: String
    ) {
        /**
         * These defaults remain when the matching child tag is missing; numeric tags with
         * unreadable text also fall back to 0.0.
         */
        var cantidad = 0.0
        var unidadMedida: String? = null
        var descripcion = ""
        var precioUnitario = 0.0
        var precio = 0.0
        var descuento = 0.0
        var total = 0.0
        /**
         * Null means no readable MontoGravable was found for the item.
         */
        var ivaMontoGravable: Double? = null
        var ivaMontoImpuesto: Double? = null

        /**
         * This copies the current field values into an ItemParseado and is called once, when the
         * item's END_TAG is reached.
         */
        fun build() = ItemParseado(
            numeroLinea = numeroLinea,
            bienOServicio = bienOServicio,
            cantidad = cantidad,
            unidadMedida = unidadMedida,
            descripcion = descripcion,
            precioUnitario = precioUnitario,
            precio = precio,
            descuento = descuento,
            total = total,
            ivaMontoGravable = ivaMontoGravable,
            ivaMontoImpuesto = ivaMontoImpuesto
        )
    }
}
