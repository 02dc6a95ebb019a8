/*
 * Round-trips an invoice through the SAT JSON export. One FEL file is imported and its stored rows
 * are captured with guardada. The Más screen then exports them to a file chosen in a document
 * picker. The database is wiped, the file is imported again, and guardada must return the same
 * rows. In between, a second export is made while the screen is recreated with the picker open,
 * and its file must match the first apart from the export time.
 */
package gt.luisalbizures.gastochapin

import android.content.Intent
import android.view.View
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class ImportacionSatTest : PruebaApp() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)

    /** La factura guardada, sin lo que cada importación pone nuevo (ids, fechas de alta, el id del comercio). */
    private fun guardada() = runBlocking {
        val g = db.gastoDao().obtenerTodosSync().single()
        // Ids, creation and import timestamps and the merchant id are new on every import, so they
        // are blanked before comparing. The merchant is compared only by its NIT, names and
        // running total.
        listOf(g.copy(id = "", fechaImportacion = null, fechaCreacion = null, comercioId = null),
            // El JSON lleva las fechas al segundo.
            db.facturaSatDetalleDao().obtenerPorGasto(g.id)!!.copy(id = "", gastoId = "", fechaHoraCertificacion = null),
            db.facturaSatItemDao().obtenerPorGasto(g.id).map { it.copy(id = "", gastoId = "") },
            db.comercioDao().obtenerPorId(g.comercioId!!)!!.run { listOf(nit, nombreFiscal, nombreComercial, totalAcumulado) })
    }

    @Test fun elJsonSatExportadoSeImportaDeNuevo() {
        confirmarImportacion(previsualizarXml(archivoFel()))
        val antes = guardada()

        val mas = Robolectric.buildActivity(MasActivity::class.java).setup().get()
        mas.findViewById<View>(R.id.itemExportarSat).performClick()
        val archivo = File(app.cacheDir, "gastochapin-sat.json")
        responderSelector(mas, Intent.ACTION_CREATE_DOCUMENT, archivo)
        // Passes once the toast reports one invoice exported; on failure, the latest toast text
        // becomes the message.
        assertTrue(ShadowToast.getTextOfLatestToast(), esperarHasta { ShadowToast.getTextOfLatestToast() == app.getString(R.string.export_sat_listo, 1) })

        // Si la pantalla se recrea con el selector abierto, el archivo elegido sale igual.
        val otraVez = File(app.cacheDir, "otra-vez.json")
        val controlador = Robolectric.buildActivity(MasActivity::class.java).setup()
        controlador.get().findViewById<View>(R.id.itemExportarSat).performClick()
        // Passes a callback that recreates the activity while the picker is still open, so the
        // file has to be written through the recreated screen.
        responderSelector(controlador.get(), Intent.ACTION_CREATE_DOCUMENT, otraVez, recreada = { controlador.recreate().get() })
        // Strips the exportadoEn field and its value, the only part expected to differ between two
        // exports.
        val sinFecha = { f: File -> f.readText().replace(Regex("\"exportadoEn\": \"[^\"]*\""), "") }
        // The recreated screen writes asynchronously, so the test waits until the file has
        // content.
        assertTrue(esperarHasta { otraVez.length() > 0 })
        assertEquals(sinFecha(archivo), sinFecha(otraVez))

        // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher; the
        // re-import then starts from an empty database.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        val pantalla = Robolectric.buildActivity(ImportarFacturasActivity::class.java).setup().get()
        pantalla.findViewById<View>(R.id.btnImportSeleccionar).performClick()
        responderSelector(pantalla, Intent.ACTION_OPEN_DOCUMENT, archivo)
        // The preview appears once the chosen file has been read.
        assertTrue(esperarHasta { pantalla.findViewById<View>(R.id.llImportPreview).visibility == View.VISIBLE })
        confirmarImportacion(pantalla)
        // After re-import, the stored rows must equal the snapshot taken before the export.
        assertEquals(antes, guardada())
    }
}
