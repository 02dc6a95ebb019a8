/*
 * Drives recurring bills end to end, first through the real screens and then through the
 * repository directly. The first test creates a biweekly bill on NuevaFacturaActivity and follows
 * it into the list, the home screen, the detail and the edit screen. It then pays the bill and
 * cancels its contract, checking the text each screen shows after every step. The other two tests
 * use crearContrato and read the contract's history flow to check successive due dates, that a
 * second payment is ignored, and what deleting or cancelling leaves behind. Screens refresh
 * asynchronously, so each check after an action waits with esperarHasta.
 */
package gt.luisalbizures.gastochapin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Job 6: recurrentes creadas, listadas, editadas, pagadas y canceladas desde sus pantallas. */
class FacturasRecurrentesTest : PruebaApp() {

    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = RecurrentesRepository.getInstance(app)

    /**
     * Runs before every test, so each test starts with onboarding done and a monthly budget of
     * 2000.0.
     */
    @Before fun perfil() = runBlocking { PerfilRepository.getInstance(app).completarOnboarding(2000.0) }

    private fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Every child of llFacturas counts as one bill row, so the list sizes asserted below are row
     * counts.
     */
    private fun filas(a: Activity) = a.findViewById<LinearLayout>(R.id.llFacturas).children.toList()
    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()
    /** La opción de frecuencia que el usuario toca: el LinearLayout dentro del marco flFrec*. */
    private fun opcion(a: Activity, id: Int) = a.findViewById<FrameLayout>(id).getChildAt(0)
    /**
     * Adds calendar days to now and keeps the time of day, so enDias(30) is the same clock time
     * thirty days ahead.
     */
    private fun enDias(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }.time
    /**
     * Formats a date the way the detail and paid rows print it (Spanish day, month name and year),
     * so the assertions compare against the exact displayed text.
     */
    private fun dia(fecha: Date) = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT")).format(fecha)

    /** Abre la pantalla que [desde] acaba de pedir, con su intent. */
    private fun abrir(desde: Activity): Activity = shadowOf(desde).nextStartedActivity.let {
        // nextStartedActivity returns and clears the intent the screen just launched. The class is
        // loaded from that intent's component and built with the same intent, so its extras reach
        // the new screen.
        Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()
    }

    @Test fun crearEditarPagarYCancelarUnaRecurrente() {
        val nueva = Robolectric.buildActivity(NuevaFacturaActivity::class.java).setup().get()
        nueva.findViewById<EditText>(R.id.etNfNombre).setText("Luz")
        nueva.findViewById<EditText>(R.id.etNfProveedor).setText("EEGSA")
        nueva.findViewById<EditText>(R.id.etNfMonto).setText("350")
        opcion(nueva, R.id.flFrecQuincenal).performClick()
        nueva.findViewById<View>(R.id.btnNfGuardar).performClick()
        assertTrue(esperarHasta { nueva.isFinishing })

        val facturas = Robolectric.buildActivity(FacturasActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both the list and the home screen must show exactly one row before any row is read.
        assertTrue(esperarHasta { filas(facturas).size == 1 && filas(main).size == 1 })
        val fila = filas(facturas)[0]
        // A new bill with no date chosen shows as due in 30 days, and the frequency label is the
        // one tapped before saving.
        assertEquals(listOf("Luz", "EEGSA", "Quincenal", "Vence en 30 días", "Q 350.00"),
            listOf(R.id.tvFacturaNombre, R.id.tvFacturaEmpresa, R.id.tvFacturaFrecuencia, R.id.tvFacturaEstado,
                R.id.tvFacturaMonto).map { fila.texto(it) })
        assertEquals("Luz (EEGSA)", filas(main)[0].texto(R.id.tvFacturaNombre))
        // Nothing is paid yet, so the month's spending on the home screen is still zero.
        assertEquals("Q 0.00", main.texto(R.id.tvAmountSpent))

        // Detalle con su propia fecha de vencimiento; editar cambia fecha y monto, no la frecuencia.
        fila.findViewById<View>(R.id.llFacturaRow).performClick()
        var detalle = abrir(facturas)
        assertTrue(esperarHasta { detalle.texto(R.id.tvDfFecha) == dia(enDias(30)) })
        detalle.findViewById<View>(R.id.btnDfEditar).performClick()
        val edicion = abrir(detalle)
        assertTrue(esperarHasta { edicion.texto(R.id.tvNfTitulo) == app.getString(R.string.editar_factura_titulo) })
        // Tapping another frequency while editing leaves the original one selected, as the next
        // two assertions check.
        opcion(edicion, R.id.flFrecAnual).performClick()
        assertTrue(opcion(edicion, R.id.flFrecQuincenal).isSelected)
        assertFalse(opcion(edicion, R.id.flFrecAnual).isSelected)
        edicion.findViewById<EditText>(R.id.etNfMonto).setText("400")
        edicion.findViewById<View>(R.id.tvNfCambiarFecha).performClick()
        // The change-date link opens a DatePickerDialog, which is the latest dialog shown.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        Calendar.getInstance().apply { time = enDias(10) }.let {
            picker.updateDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the main looper run what the dialog's positive button queued, so the chosen date is
        // applied before Save is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        edicion.findViewById<View>(R.id.btnNfGuardar).performClick()
        // Waits both for the edit screen to close and for the list to show the new amount, since
        // the list updates only after the save lands.
        assertTrue(esperarHasta { edicion.isFinishing && filas(facturas)[0].texto(R.id.tvFacturaMonto) == "Q 400.00" })
        assertEquals("Vence en 10 días", filas(facturas)[0].texto(R.id.tvFacturaEstado))
        assertEquals("Quincenal", filas(facturas)[0].texto(R.id.tvFacturaFrecuencia))

        // Pagar: el pago cuenta en el mes y la siguiente vence 15 días después, con el monto del contrato.
        filas(facturas)[0].findViewById<View>(R.id.llFacturaRow).performClick()
        detalle = abrir(facturas)
        assertTrue(esperarHasta { detalle.texto(R.id.tvDfFecha) == dia(enDias(10)) })
        detalle.findViewById<View>(R.id.btnDfPagar).performClick()
        // Paying adds the next instance as a second row and counts 400 in the month. The progress
        // ratio 1/2 is one paid row out of two.
        assertTrue(esperarHasta { detalle.isFinishing && filas(facturas).size == 2 && main.texto(R.id.tvAmountSpent) == "Q 400.00" })
        assertEquals("1/2", facturas.texto(R.id.tvProgresoRatio))
        assertEquals("Pagada el ${dia(Date())}", filas(facturas)[0].texto(R.id.tvFacturaEstado))
        // The new instance is due 10 + 15 = 25 days from now and carries 350, the amount the
        // contract was created with, not the 400 typed for the paid instance.
        assertEquals(listOf("Vence en 25 días", "Q 350.00"),
            listOf(R.id.tvFacturaEstado, R.id.tvFacturaMonto).map { filas(facturas)[1].texto(it) })
        // The home screen lists only the pending instance, so singleOrNull is non-null once that
        // row shows its 25-day due text.
        assertTrue(esperarHasta { filas(main).singleOrNull()?.texto(R.id.tvFacturaVence) == "Vence en 25 días" })

        // Cancelar el contrato desde la pendiente: se van las pendientes, queda el pago en el historial.
        filas(facturas)[1].findViewById<View>(R.id.llFacturaRow).performClick()
        detalle = abrir(facturas)
        val historial = detalle.findViewById<ViewGroup>(R.id.llDfHistorial)
        // The history row fills in asynchronously, so the wait also requires its text view to
        // exist before the text is read.
        assertTrue(esperarHasta { historial.childCount == 1 && historial.getChildAt(0).findViewById<TextView>(R.id.tvHistorialTexto) != null })
        assertTrue(historial.getChildAt(0).texto(R.id.tvHistorialTexto).contains("Q 400.00"))
        detalle.findViewById<View>(R.id.btnDfEliminar).performClick()
        // Picks the second option of the delete dialog, the one that cancels the whole contract,
        // then confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After cancelling, the pending row leaves both screens and only the paid row stays in the
        // list, giving 1/1 with the 400 still counted in the month.
        assertTrue(esperarHasta { detalle.isFinishing && filas(facturas).size == 1 && filas(main).isEmpty() })
        assertEquals("1/1", facturas.texto(R.id.tvProgresoRatio))
        assertEquals("Q 400.00", main.texto(R.id.tvAmountSpent))
        assertTrue(runBlocking { repo.obtenerEntitiesParaNotificaciones() }.isEmpty())
    }

    /**
     * Builds a contract named Renta for 100.0, with the frequency label resolved from its string
     * resource and the given day of month.
     */
    private fun contrato(frecuencia: Int, dia: Int) = ContratoRecurrenteEntity(UUID.randomUUID().toString(), "Renta",
        "", "RENTA", 100.0, app.getString(frecuencia), dia, fechaCreacion = Date())

    /**
     * clear() resets every field first, so only the given day at 9:00 remains. Calendar months
     * start at zero, hence mes - 1.
     */
    private fun fecha(anio: Int, mes: Int, dia: Int) =
        Calendar.getInstance().apply { clear(); set(anio, mes - 1, dia, 9, 0) }.time

    /**
     * Returns the one unpaid instance of a contract; single fails if there are none or several.
     */
    private suspend fun pendiente(contratoId: String) =
        repo.observarHistorialDeContrato(contratoId).first().single { !it.pagada }

    /**
     * Lists a contract's instances as yyyy-MM-dd, adding " pagada" to paid ones, and reverses the
     * list so the expected lists read oldest first.
     */
    private suspend fun vencimientos(contratoId: String) = repo.observarHistorialDeContrato(contratoId).first()
        .map { SimpleDateFormat("yyyy-MM-dd").format(it.fechaVencimiento) + if (it.pagada) " pagada" else "" }.reversed()

    @Test fun laSiguienteInstanciaVenceSegunLaFrecuencia() = runBlocking {
        // Each case pays two instances and expects a third due date. A monthly contract anchored
        // on the 31st falls to the 28th in a 28-day February and returns to the 31st in March.
        // Biweekly adds 15 days, so the 31st leads to the 15th and then, across a 28-day February,
        // to the 2nd of March. A quarterly contract on the 30th returns to the 30th, and a
        // leap-day yearly one stays on the 28th.
        val casos = listOf(
            Triple(R.string.frec_mensual, fecha(2025, 1, 31), listOf("2025-01-31", "2025-02-28", "2025-03-31")),
            Triple(R.string.frec_quincenal, fecha(2025, 1, 31), listOf("2025-01-31", "2025-02-15", "2025-03-02")),
            Triple(R.string.frec_cada_3_meses, fecha(2024, 11, 30), listOf("2024-11-30", "2025-02-28", "2025-05-30")),
            Triple(R.string.frec_anual, fecha(2024, 2, 29), listOf("2024-02-29", "2025-02-28", "2026-02-28")))
        for ((frecuencia, primera, esperadas) in casos) {
            // The anchor day given to the contract is the day of month of its first due date.
            val c = contrato(frecuencia, Calendar.getInstance().apply { time = primera }.get(Calendar.DAY_OF_MONTH))
            repo.crearContrato(c, primera)
            repeat(2) { repo.pagarInstancia(pendiente(c.id).id, 100.0) }
            // The frequency name is the failure message, so a failing case says which frequency
            // broke.
            assertEquals(app.getString(frecuencia), esperadas.dropLast(1).map { "$it pagada" } + esperadas.last(),
                vencimientos(c.id))
        }
    }

    @Test fun borrarUnMesGeneraElSiguienteYUnPagoNoSeRepite() = runBlocking {
        val c = contrato(R.string.frec_mensual, 15)
        repo.crearContrato(c, fecha(2025, 1, 15))
        val enero = pendiente(c.id).id
        // Paying the same instance twice keeps the first amount: 90.0 stays and the 999.0 call
        // changes nothing.
        repo.pagarInstancia(enero, 90.0)
        repo.pagarInstancia(enero, 999.0)
        assertEquals(90.0, repo.obtenerInstancia(enero)!!.montoPagado)
        // Deleting the pending February instance produces March in its place, while the paid
        // January stays.
        repo.borrarInstancia(pendiente(c.id).id)
        assertEquals(listOf("2025-01-15 pagada", "2025-03-15"), vencimientos(c.id))
        // Deleting the paid instance removes it from the history without producing another one.
        repo.borrarInstancia(enero)
        assertEquals(listOf("2025-03-15"), vencimientos(c.id))
        // Cancelling removes the remaining pending instance and leaves the contract stored but
        // inactive.
        repo.cancelarContrato(c.id)
        assertEquals(emptyList<String>(), vencimientos(c.id))
        assertEquals(false, repo.obtenerContrato(c.id)!!.activo)
    }
}
