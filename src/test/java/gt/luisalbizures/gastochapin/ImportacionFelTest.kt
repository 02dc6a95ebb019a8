/*
 * Imports FEL invoice XML files through the import preview screen and checks what lands in the
 * database. The first test reads back the expense, its SAT detail, its line items and the merchant
 * built from one file. The second imports the same invoice again next to a new one and checks that
 * the repeat is flagged and skipped even when selected by hand. The last calls NotaBuilder
 * directly to check how the note is shortened to a length limit.
 */
package gt.luisalbizures.gastochapin

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.importjson.NotaBuilder
import java.io.File
import java.time.OffsetDateTime
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class ImportacionFelTest : PruebaApp() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)

    /**
     * Parses an ISO timestamp with offset into a Date, for comparing against the instants stored
     * from the XML.
     */
    private fun fecha(iso: String) = Date.from(OffsetDateTime.parse(iso).toInstant())

    @Test fun xmlFelSeImportaConDetalleItemsComercioYCategoria() {
        val pantalla = previsualizarXml(archivoFel())
        val fila = pantalla.findViewById<ViewGroup>(R.id.llImportLista).getChildAt(0)
        assertEquals("FARMACIA CRUZ VERDE ZONA 10", fila.findViewById<TextView>(R.id.tvImportEmpresa).text.toString())
        confirmarImportacion(pantalla)
        // The result toast reports one imported invoice and no duplicates.
        assertEquals(app.getString(R.string.import_resultado_limpio, 1), ShadowToast.getTextOfLatestToast())

        runBlocking {
            // single also asserts that exactly one expense was stored.
            val g = db.gastoDao().obtenerTodosSync().single()
            // La categoría sale del nombre comercial (el fiscal no dice nada) y la nota, de los ítems.
            assertEquals(listOf(45.0, "GASTO", "SALUD", "CON_FACTURA", "FARMACIA CRUZ VERDE ZONA 10", UUID_FEL,
                "ACETAMINOFEN 500MG 10 TABLETAS | VITAMINA C 1G 30 TABLETAS", fecha("2026-03-14T10:15:30-06:00")),
                listOf(g.monto, g.tipo, g.categoria, g.estadoFactura, g.empresa, g.numeroAutorizacionSat, g.nota, g.fecha))
            val d = db.facturaSatDetalleDao().obtenerPorGasto(g.id)!!
            // totalIva 4.82 is the sum of the item taxes 2.68 + 2.14, and granTotal 45.0 equals
            // the expense amount.
            assertEquals(listOf("1234567K", "CORPORACION COMERCIAL DEL NORTE, SOCIEDAD ANONIMA", "6A AVENIDA 12-50 ZONA 10",
                "GUATEMALA", "9876543", "MARIA JOSE LOPEZ", "FACT", 4.82, 45.0, "12521337", "4F6D2A1B", "2680183507",
                fecha("2026-03-14T10:15:32.597-06:00")),
                listOf(d.nitEmisor, d.nombreEmisor, d.direccionEmisor, d.municipioEmisor, d.nitReceptor, d.nombreReceptor,
                    d.tipoDte, d.totalIva, d.granTotal, d.nitCertificador, d.numeroAutorizacionSerie,
                    d.numeroAutorizacionNumero, d.fechaHoraCertificacion))
            val items = db.facturaSatItemDao().obtenerPorGasto(g.id)
            // Each item total splits into taxable amount plus tax: 25.0 = 22.32 + 2.68 and 20.0 =
            // 17.86 + 2.14. The first total is 2 × 12.5.
            assertEquals(listOf(listOf(1, 2.0, 12.5, 25.0, 22.32, 2.68), listOf(2, 1.0, 20.0, 20.0, 17.86, 2.14)),
                items.map { listOf(it.numeroLinea, it.cantidad, it.precioUnitario, it.total, it.ivaMontoGravable, it.ivaMontoImpuesto) })
            val c = db.comercioDao().obtenerPorId(g.comercioId!!)!!
            // The merchant carries the issuer NIT and starts with this single purchase: 45.0
            // accumulated over one transaction.
            assertEquals(listOf("1234567K", "FARMACIA CRUZ VERDE ZONA 10", 45.0, 1),
                listOf(c.nit, c.nombreComercial, c.totalAcumulado, c.cantidadTransacciones))
        }
    }

    /** El mismo DTE de un emisor sin nombre comercial. */
    private fun sinNombreComercial(archivo: File) =
        archivo.apply { writeText(readText().replace(" NombreComercial=\"FARMACIA CRUZ VERDE ZONA 10\"", "")) }

    @Test fun facturaYaImportadaSeMarcaYNoEntraDosVeces() {
        // The first import stores the invoice, so the second preview finds it already present.
        confirmarImportacion(previsualizarXml(sinNombreComercial(archivoFel())))
        val otra = "7B1C0E55-2D4F-4A86-9E3B-61F0A2C4D8E7"
        // Previews the already imported invoice first and a new one with a different authorization
        // UUID second.
        val pantalla = previsualizarXml(sinNombreComercial(archivoFel()), sinNombreComercial(archivoFel(otra)))
        val filas = pantalla.findViewById<ViewGroup>(R.id.llImportLista)
        // Row 0, the repeat, shows the duplicate badge and starts unchecked; row 1 hides the badge
        // and starts checked.
        assertEquals(listOf(View.VISIBLE to false, View.GONE to true), (0..1).map { filas.getChildAt(it) }.map {
            it.findViewById<View>(R.id.tvImportBadgeDuplicado).visibility to it.findViewById<CheckBox>(R.id.cbImportItem).isChecked
        })
        // The info line reports two invoices, one of them already imported.
        assertEquals(app.getString(R.string.import_xml_info_con_duplicados, 2, 1),
            pantalla.findViewById<TextView>(R.id.tvImportInfo).text.toString())
        // Aunque el usuario la marque a mano, la repetida no se vuelve a guardar.
        filas.getChildAt(0).performClick()
        confirmarImportacion(pantalla)
        // The toast counts one saved and one skipped, even though both rows were checked.
        assertEquals(app.getString(R.string.import_resultado_con_dup, 1, 1), ShadowToast.getTextOfLatestToast())
        runBlocking {
            // Sorting makes the comparison independent of storage order.
            assertEquals(listOf(UUID_FEL, otra), db.gastoDao().obtenerTodosSync().map { it.numeroAutorizacionSat }.sortedBy { it })
            assertEquals(2, db.facturaSatDetalleDao().contar())
            // Sin nombre comercial, las dos compras van al mismo comercio.
            val c = db.comercioDao().obtenerTodosSync().single()
            // With no commercial name, both purchases join one merchant: 45.0 + 45.0 = 90.0 over 2
            // transactions.
            assertEquals(listOf(null, 90.0, 2), listOf(c.nombreComercial, c.totalAcumulado, c.cantidadTransacciones))
        }
    }

    @Test fun notaSinSeparadorSueltoCuandoNiLaPrimeraDescripcionCabe() {
        // With a limit of 20, a first description of 30 characters does not fit, so the note is
        // only the count of all three descriptions.
        assertEquals("... y 3 más", NotaBuilder.construir(listOf("A".repeat(30), "B", "C"), tope = 20))
        // Keeping "aaaa" and "bbbb" plus the suffix would take 24 characters, over the limit of
        // 20. The expected note therefore keeps only the first description in 18 characters and
        // counts the other four.
        assertEquals("aaaa | ... y 4 más", NotaBuilder.construir(listOf("aaaa", "bbbb", "cccc", "dddd", "eeee"), tope = 20))
    }
}
