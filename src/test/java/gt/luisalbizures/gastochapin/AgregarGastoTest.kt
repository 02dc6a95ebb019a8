/*
 * Drives AgregarGastoActivity through its UI and checks what gets stored, read back through
 * gastos(). New entries start from the list or the home screen through the fab. Saving a gasto
 * goes through the FacturaEstadoBottomSheet, while an ingreso or an edit saves directly, and
 * guardado treats the form finishing as the end of the save. Photos come from the camera, which
 * writes to the Uri the app put in EXTRA_OUTPUT, or from the gallery, whose result carries a file
 * Uri.
 */
package gt.luisalbizures.gastochapin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import java.io.File
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog

class AgregarGastoTest : PruebaPantalla() {

    private val tag = FacturaEstadoBottomSheet.TAG

    /**
     * Clicks the grid child at cat.ordinal, so the grid must list its cells in Categoria's
     * declaration order.
     */
    private fun categoria(form: Activity, cat: Categoria) =
        form.findViewById<GridLayout>(R.id.gridCategorias).getChildAt(cat.ordinal).performClick()

    /** Toca "adjuntar foto", elige cámara (0) o galería (1) y devuelve el pedido que la app lanzó. */
    private fun pedirFoto(form: Activity, origen: Int): IntentForResult {
        tocar(form, R.id.btnAdjuntarFoto)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, origen, 0)
        // The returned request keeps both the intent and its requestCode; the recreation test
        // needs the code to deliver the result to the new activity.
        return shadowOf(form).nextStartedActivityForResult
    }

    /** La cámara escribe la foto en el Uri que la app le pasó. */
    private fun tomarFoto(camara: Intent) {
        // getParcelableExtra(String) is deprecated on newer Android versions; the untyped overload
        // is used here.
        @Suppress("DEPRECATION")
        app.contentResolver.openOutputStream(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(imagen) }
    }

    /**
     * A form that finishes counts as a completed save; if validation or the sheet keeps it open,
     * the wait runs out and the assertion fails.
     */
    private fun guardado(form: Activity) = assertTrue(esperarHasta { form.isFinishing })

    @Test fun unGastoConFotoDeLaCamaraFacturaYMesSiguienteLlegaALaLista() {
        val lista = abrir<GastosActivity>()
        tocar(lista, R.id.fab)
        val form = siguiente<AgregarGastoActivity>(lista)
        escribir(form, R.id.etMonto, "125.50")
        categoria(form, Categoria.SALUD)
        escribir(form, R.id.etNota, "  Farmacia  ")
        tocar(form, R.id.llFecha)
        // The purchase date is the 10th of the month inicioMes(-1) falls in. With
        // cbAplicarMesSiguiente checked, the expected fechaPresupuesto below is inicioMes(0), one
        // month later.
        val dia = Calendar.getInstance().apply { time = inicioMes(-1); set(Calendar.DAY_OF_MONTH, 10) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog takes the same zero-based month index that Calendar returns, so no
            // conversion is needed.
            updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), 10)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        tocar(form, R.id.cbAplicarMesSiguiente)

        val camara = pedirFoto(form, 0).intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.action)
        tomarFoto(camara)
        // The result Intent carries no data, as from the camera, so the preview can only come from
        // the Uri the app passed in EXTRA_OUTPUT.
        shadowOf(form).receiveResult(camara, Activity.RESULT_OK, Intent())
        assertTrue(visible(form, R.id.llFotoPreview))

        tocar(form, R.id.btnGuardar)
        // For a gasto, Guardar first opens the invoice sheet, and the save completes from the
        // sheet's form.
        val hoja = hoja(form, tag)
        tocar(hoja, R.id.llOpcionSi)
        escribir(hoja, R.id.etFacturaEmpresa, "Farmacia Galeno")
        escribir(hoja, R.id.etFacturaNumeroSat, "A1B2")
        tocar(hoja, R.id.btnFacturaFormGuardar)
        guardado(form)

        val g = gastos().single()
        // "125.50" is stored as 125.5, the note is trimmed, and the next-month box moves
        // fechaPresupuesto from the purchase month to inicioMes(0).
        assertEquals(listOf(125.5, Gasto.Tipo.GASTO, Categoria.SALUD, "Farmacia", inicioMes(0)),
            listOf(g.monto, g.tipo, g.categoria, g.nota, g.fechaPresupuesto))
        val fecha = Calendar.getInstance().apply { time = g.fecha }
        // Comparing the year and day of year ignores whatever time of day the dialog or the app
        // set.
        assertEquals(dia.get(Calendar.YEAR) to dia.get(Calendar.DAY_OF_YEAR), fecha.get(Calendar.YEAR) to fecha.get(Calendar.DAY_OF_YEAR))
        assertEquals(listOf(EstadoFactura.CON_FACTURA, "Farmacia Galeno", "A1B2"),
            listOf(g.estadoFactura, g.empresa, g.numeroAutorizacionSat))
        // The stored file holds exactly the bytes the camera wrote.
        assertArrayEquals(imagen, File(g.fotoPath!!).readBytes())

        // Aplicado a este mes: aparece en la lista y en su resumen.
        val filas = lista.findViewById<LinearLayout>(R.id.llMovimientos)
        assertTrue(esperarHasta { filas.childCount == 1 })
        assertEquals("Farmacia", texto(filas.getChildAt(0), R.id.tvMovDescripcion))
        // The list shows the gasto because its budget month is the current one; amounts read "Q "
        // followed by two decimals.
        assertEquals("Q 125.50", texto(lista, R.id.tvResumenGasto))
    }

    @Test fun desdeElInicioUnGastoSinFacturaYUnIngresoConFotoDeLaGaleria() {
        usuario("Ana", 1000.0)
        val inicio = abrir<MainActivity>()
        tocar(inicio, R.id.fab)
        val gasto = siguiente<AgregarGastoActivity>(inicio)
        escribir(gasto, R.id.etMonto, "80")
        tocar(gasto, R.id.btnGuardar)
        // llOpcionSin stores the gasto as SIN_FACTURA, which is checked below.
        tocar(hoja(gasto, tag), R.id.llOpcionSin)
        guardado(gasto)
        // The home screen's spent amount must update to the new 80 without the screen being
        // reopened.
        assertTrue(esperarHasta { texto(inicio, R.id.tvAmountSpent) == "Q 80.00" })

        tocar(inicio, R.id.fab)
        val ingreso = siguiente<AgregarGastoActivity>(inicio)
        // In income mode saving skips the invoice sheet, so guardado follows the save tap
        // directly.
        tocar(ingreso, R.id.tvToggleIngreso)
        escribir(ingreso, R.id.etMonto, "1500")
        categoria(ingreso, Categoria.REMESAS)
        // La galería devuelve el Uri de una imagen suya.
        val galeria = pedirFoto(ingreso, 1).intent
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.action)
        val deGaleria = File(app.cacheDir, "galeria.png").apply { writeBytes(imagen) }
        // Unlike the camera, the gallery answers with a file Uri in the result data.
        shadowOf(ingreso).receiveResult(galeria, Activity.RESULT_OK, Intent().setData(Uri.fromFile(deGaleria)))
        assertTrue(visible(ingreso, R.id.llFotoPreview))
        // Dos toques seguidos guardan el ingreso una sola vez.
        vista<View>(ingreso, R.id.tvGuardarHeader).performClick()
        tocar(ingreso, R.id.tvGuardarHeader)
        guardado(ingreso)
        // Waits up to 1000 ms for a third record. The wait must run out, so a second save of the
        // same ingreso fails the test.
        assertFalse(esperarHasta(1_000) { gastos().size > 2 })

        // Sorting by tipo puts GASTO first, which relies on GASTO being declared before INGRESO in
        // Gasto.Tipo.
        val (g, i) = gastos().sortedBy { it.tipo }
        // With no category tapped the gasto falls back to ALIMENTACION, and an untouched note is
        // stored as null.
        assertEquals(listOf(80.0, Gasto.Tipo.GASTO, Categoria.ALIMENTACION, EstadoFactura.SIN_FACTURA, null),
            listOf(g.monto, g.tipo, g.categoria, g.estadoFactura, g.nota))
        assertEquals(listOf(1500.0, Gasto.Tipo.INGRESO, Categoria.REMESAS), listOf(i.monto, i.tipo, i.categoria))
        val copia = File(i.fotoPath!!)
        // The gallery image is copied into filesDir/fotos_gastos, so the stored path does not
        // point at the gallery's own file.
        assertEquals(File(app.filesDir, "fotos_gastos"), copia.parentFile)
        assertArrayEquals(imagen, copia.readBytes())
    }

    @Test fun laFotoDeLaCamaraSeAdjuntaAunqueLaPantallaSeRecreeMientrasTanto() {
        // The controller is kept so the same screen can be recreated while the camera is open.
        val controlador = Robolectric.buildActivity(AgregarGastoActivity::class.java).setup()
        val camara = pedirFoto(controlador.get(), 0)
        tomarFoto(camara.intent)
        val form = controlador.recreate().get()
        // The result goes by requestCode through the new instance's activityResultRegistry. The
        // preview shows only if the capture Uri outlived the recreation.
        form.activityResultRegistry.dispatchResult(camara.requestCode, Activity.RESULT_OK, Intent())
        assertTrue(visible(form, R.id.llFotoPreview))
        // Switching to ingreso avoids the invoice sheet, so the save finishes in one tap.
        tocar(form, R.id.tvToggleIngreso)
        escribir(form, R.id.etMonto, "300")
        tocar(form, R.id.btnGuardar)
        guardado(form)
        assertArrayEquals(imagen, File(gastos().single().fotoPath!!).readBytes())
    }

    @Test fun editarGuardaSobreElMismoGastoSinPedirFacturaYBorraLaFotoQuitada() {
        // The test creates an existing photo inside fotos_gastos, the folder the app copies photos
        // into.
        val vieja = File(app.filesDir, "fotos_gastos/vieja.png").apply { parentFile!!.mkdirs(); writeBytes(imagen) }
        guardar(Gasto(45.0, Gasto.Tipo.GASTO, Date(), Categoria.TRANSPORTE, "Uber", fotoPath = vieja.path,
            estadoFactura = EstadoFactura.CON_FACTURA, empresa = "Uber BV", numeroAutorizacionSat = "X1"))
        val original = gastos().single()
        // The form receives the gasto read back from storage, with its assigned id.
        val form = abrir<AgregarGastoActivity> { putExtra(Gasto.EXTRA_KEY, original) }
        // Edit mode shows its own title and prints 45.0 as "45".
        assertEquals(listOf(app.getString(R.string.editar_gasto_titulo), "45", "Uber"),
            listOf(R.id.tvTitulo, R.id.etMonto, R.id.etNota).map { texto(form, it) })
        assertTrue(visible(form, R.id.llFotoPreview))

        escribir(form, R.id.etMonto, "52.75")
        categoria(form, Categoria.VIVIENDA)
        tocar(form, R.id.btnQuitarFoto)
        tocar(form, R.id.cbAplicarMesSiguiente)
        // Editing saves straight away; the invoice sheet is not offered again.
        tocar(form, R.id.btnGuardar)
        guardado(form)
        // Equality with a copy of the original shows that the same record was updated. Its id and
        // invoice data stay, and only the amount, category, photo and budget month change. The
        // budget month becomes inicioMes(1) because the date is today and the next-month box is
        // checked.
        assertEquals(original.copy(monto = 52.75, categoria = Categoria.VIVIENDA, fotoPath = null,
            fechaPresupuesto = inicioMes(1)), gastos().single())
        // Removing the photo deletes its file once the edit is saved.
        assertFalse(vieja.exists())
    }

    @Test fun sinMontoValidoNoSeGuardaYLaFacturaPideLaEmpresa() {
        val form = abrir<AgregarGastoActivity>()
        // An empty amount and zero are both rejected: Guardar is disabled, and the header save
        // opens no sheet.
        for (monto in listOf("", "0")) {
            escribir(form, R.id.etMonto, monto)
            // The amount is used as the assertion message, so a failure names the value that got
            // through.
            assertFalse(monto, vista<View>(form, R.id.btnGuardar).isEnabled)
            tocar(form, R.id.tvGuardarHeader)
            assertNull(form.supportFragmentManager.findFragmentByTag(tag))
        }
        escribir(form, R.id.etMonto, "50")
        tocar(form, R.id.btnGuardar)
        val hoja = hoja(form, tag)
        tocar(hoja, R.id.llOpcionSi)
        tocar(hoja, R.id.btnFacturaFormGuardar)
        // Choosing Sí and sending with no empresa sets an error on that field and stores nothing.
        assertEquals(app.getString(R.string.factura_form_error_empresa), vista<EditText>(hoja, R.id.etFacturaEmpresa).error?.toString())
        assertTrue(gastos().isEmpty())

        // Atrás returns to the sheet's options, and Después saves the gasto as PENDIENTE with no
        // empresa.
        tocar(hoja, R.id.btnFacturaFormAtras)
        tocar(hoja, R.id.llOpcionDespues)
        guardado(form)
        val g = gastos().single()
        assertEquals(listOf(50.0, EstadoFactura.PENDIENTE, null), listOf(g.monto, g.estadoFactura, g.empresa))
    }
}
