/*
 * Tests DetalleGastoActivity. The first test opens it from a list row and checks the amount, note,
 * category and photo, then hands the gasto to AgregarGastoActivity for editing and deletes it
 * along with its photo. The second test moves the invoice card from PENDIENTE to CON_FACTURA, then
 * to SIN_FACTURA and back to PENDIENTE. Each change is made in the FacturaEstadoBottomSheet or a
 * confirmation dialog and is checked both in storage and on screen. enLaHoja opens the sheet, acts
 * in it, and waits for the expected toast and for the sheet to close.
 */
package gt.luisalbizures.gastochapin

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class DetalleGastoTest : PruebaPantalla() {

    private fun confirmar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition is never true, so this is a fixed 300 ms pause for the confirmed action to
        // run.
        esperarHasta(300) { false }
    }

    /** Abre la hoja de factura con [boton], hace [accion] en ella y espera el aviso [aviso]. */
    private fun enLaHoja(detalle: DetalleGastoActivity, boton: Int, aviso: Int, accion: (View) -> Unit) {
        tocar(detalle, boton)
        accion(hoja(detalle, FacturaEstadoBottomSheet.TAG))
        assertTrue(esperarHasta { ShadowToast.getTextOfLatestToast() == app.getString(aviso) })
        // Waiting for the sheet to be gone lets the next enLaHoja find a new sheet by the same
        // tag.
        assertTrue(esperarHasta { detalle.supportFragmentManager.findFragmentByTag(FacturaEstadoBottomSheet.TAG) == null })
    }

    @Test fun desdeLaListaSeVeElGastoSuFotoSeEditaYSeBorra() {
        usuario("Luis Alberto", 2000.0)
        val foto = File(app.filesDir, "fotos_gastos/f.png").apply { parentFile!!.mkdirs(); writeBytes(imagen) }
        guardar(Gasto(45.0, Gasto.Tipo.GASTO, Date(), Categoria.SALUD, "Farmacia", fotoPath = foto.path))
        val lista = abrir<GastosActivity>()
        val filas = lista.findViewById<LinearLayout>(R.id.llMovimientos)
        // Opening the detail from the list row happens twice, so it is a lambda, and each call
        // first waits for exactly one row.
        val abrirFila = {
            assertTrue(esperarHasta { filas.childCount == 1 })
            tocar(filas.getChildAt(0), R.id.llMovRow)
            siguiente<DetalleGastoActivity>(lista)
        }

        val detalle = abrirFila()
        // A gasto is shown with a minus sign, "- Q", and two decimals.
        assertTrue(esperarHasta { texto(detalle, R.id.tvDetalleMonto) == "- Q 45.00" })
        // The greeting uses only the first word of the name passed to usuario.
        assertEquals(listOf("¡Hola Luis! Este es el detalle de tu gasto.", "Farmacia", app.getString(R.string.salud)),
            listOf(R.id.tvDetalleSaludo, R.id.tvDetalleNota, R.id.tvDetalleCategoria).map { texto(detalle, it) })
        // A gasto saved without an estadoFactura argument shows the no-invoice card.
        assertTrue(visible(detalle, R.id.cardFacturaSin))

        tocar(detalle, R.id.ivDetalleFoto)
        // Tapping the photo opens VisorFotoActivity, which must not finish right away.
        assertFalse(siguiente<VisorFotoActivity>(detalle).isFinishing)

        tocar(detalle, R.id.btnEditar)
        // Editar passes the stored gasto, equal field by field, to AgregarGastoActivity and closes
        // the detail.
        val edicion = shadowOf(detalle).nextStartedActivity
        assertEquals(AgregarGastoActivity::class.java.name, edicion.component!!.className)
        // getSerializableExtra(String) is deprecated on newer Android versions.
        @Suppress("DEPRECATION")
        assertEquals(gastos().single(), edicion.getSerializableExtra(Gasto.EXTRA_KEY))
        assertTrue(detalle.isFinishing)

        val otro = abrirFila()
        tocar(otro, R.id.btnEliminar)
        // Deleting needs the dialog's confirmation. Afterwards the record and its photo file are
        // gone and the list shows its empty view.
        confirmar()
        assertTrue(esperarHasta { otro.isFinishing })
        assertTrue(gastos().isEmpty())
        assertFalse(foto.exists())
        assertTrue(esperarHasta { visible(lista, R.id.tvEmpty) })
    }

    @Test fun laFacturaDelGastoSeCompletaEditaQuitaYAgrega() {
        // A PENDIENTE gasto shows the pending card, whose Completar button opens the form directly
        // instead of the options.
        guardar(Gasto(300.0, Gasto.Tipo.GASTO, Date(), Categoria.SERVICIOS, null, estadoFactura = EstadoFactura.PENDIENTE))
        val detalle = abrir<DetalleGastoActivity> { putExtra(Gasto.EXTRA_KEY, gastos().single()) }
        assertTrue(visible(detalle, R.id.cardFacturaPendiente))

        // Completar abre directo el formulario.
        enLaHoja(detalle, R.id.btnFacturaPendienteCompletar, R.string.factura_agregada_toast) { hoja ->
            assertTrue(visible(hoja, R.id.llFacturaEstadoFormulario))
            escribir(hoja, R.id.etFacturaEmpresa, "EEGSA")
            tocar(hoja, R.id.btnFacturaFormGuardar)
        }
        var g = gastos().single()
        // Only empresa was entered, so the SAT number stays null while an emission date is still
        // filled in.
        assertEquals(listOf(EstadoFactura.CON_FACTURA, "EEGSA", null), listOf(g.estadoFactura, g.empresa, g.numeroAutorizacionSat))
        assertNotNull(g.fechaEmisionFactura)
        assertTrue(visible(detalle, R.id.cardFacturaCon))
        // Without a SAT number the card shows a fixed text.
        assertEquals(app.getString(R.string.detalle_factura_con_sin_numero), texto(detalle, R.id.tvFacturaConNumeroSat))

        // Editar trae los datos guardados.
        enLaHoja(detalle, R.id.btnFacturaConEditar, R.string.factura_actualizada_toast) { hoja ->
            assertEquals("EEGSA", texto(hoja, R.id.etFacturaEmpresa))
            // Editing keeps the stored empresa and only adds the SAT number.
            escribir(hoja, R.id.etFacturaNumeroSat, "9F8E")
            tocar(hoja, R.id.btnFacturaFormGuardar)
        }
        assertEquals("9F8E", gastos().single().numeroAutorizacionSat)
        assertEquals("9F8E", texto(detalle, R.id.tvFacturaConNumeroSat))

        // Quitar asks for confirmation, then clears empresa, the SAT number and the emission date.
        tocar(detalle, R.id.btnFacturaConQuitar)
        confirmar()
        assertTrue(esperarHasta { visible(detalle, R.id.cardFacturaSin) })
        g = gastos().single()
        assertEquals(listOf(EstadoFactura.SIN_FACTURA, null, null, null),
            listOf(g.estadoFactura, g.empresa, g.numeroAutorizacionSat, g.fechaEmisionFactura))

        // From the no-invoice card, Agregar opens the sheet's options, and Después marks the gasto
        // PENDIENTE.
        enLaHoja(detalle, R.id.btnFacturaSinAgregar, R.string.factura_pendiente_marcada_toast) { tocar(it, R.id.llOpcionDespues) }
        assertEquals(EstadoFactura.PENDIENTE, gastos().single().estadoFactura)
        assertTrue(visible(detalle, R.id.cardFacturaPendiente))
    }
}
