package gt.luisalbizures.gastochapin

import android.widget.LinearLayout
import android.widget.TextView
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MovimientosTest : PruebaPantalla() {

    private fun gasto(nota: String, monto: Double, fecha: Date, cat: Categoria = Categoria.OTROS,
                      tipo: Gasto.Tipo = Gasto.Tipo.GASTO, estado: EstadoFactura = EstadoFactura.SIN_FACTURA, presupuesto: Date? = null) =
        Gasto(monto, tipo, fecha, cat, nota, estadoFactura = estado, fechaPresupuesto = presupuesto)

    private fun hora(meses: Int, h: Int) = inicioMes(meses, h * 3_600_000L)

    /** Las notas de las filas que se ven. */
    private fun filas(lista: GastosActivity): Set<String> {
        val ll = lista.findViewById<LinearLayout>(R.id.llMovimientos)
        if (!visible(lista, R.id.llMovimientos)) return emptySet()
        return (0 until ll.childCount).map { texto(ll.getChildAt(it), R.id.tvMovDescripcion) }.toSet()
    }

    /** Toca el chip [i] de la fila [fila] y devuelve su texto. */
    private fun chip(lista: GastosActivity, fila: Int, i: Int): String =
        (lista.findViewById<LinearLayout>(fila).getChildAt(i) as TextView).also { it.performClick() }.text.toString()

    /** Elige en el diálogo del período: 0 este mes, 1 mes anterior, 2 histórico. */
    private fun periodo(lista: GastosActivity, i: Int) {
        tocar(lista, R.id.llHoy)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
    }

    private fun lista(filas: Int) = abrir<GastosActivity>().also { l -> assertTrue(esperarHasta { filas(l).size == filas }) }

    @Test fun laListaSeFiltraPorTipoCategoriaYPeriodoYResumeElMes() {
        guardar(gasto("Súper", 100.0, hora(0, 1), Categoria.ALIMENTACION, estado = EstadoFactura.PENDIENTE),
            gasto("Bus", 40.0, hora(0, 2), Categoria.TRANSPORTE),
            gasto("Remesa", 800.0, hora(0, 3), Categoria.REMESAS, Gasto.Tipo.INGRESO),
            gasto("Farmacia", 60.0, hora(-1, 5), Categoria.SALUD, estado = EstadoFactura.PENDIENTE),
            gasto("Tortillas", 25.0, hora(-2, 1), Categoria.ALIMENTACION))
        runBlocking { recurrentes.pagarInstancia(contrato("Luz", 5), 150.0) }
        val pago = app.getString(R.string.pago_factura_descripcion, "Emp Luz")

        val lista = lista(4)
        assertEquals(setOf("Súper", "Bus", "Remesa", pago), filas(lista))
        assertEquals("Q 290.00", texto(lista, R.id.tvResumenGasto))
        assertEquals("Ingresos: Q 800.00   |   Balance: Q 510.00", texto(lista, R.id.tvResumenIngresos))

        val tipos = R.id.llChipsTransversales
        chip(lista, tipos, 1)
        assertEquals(setOf("Súper", "Bus"), filas(lista))
        chip(lista, tipos, 2)
        assertEquals(setOf("Remesa"), filas(lista))
        chip(lista, tipos, 3)
        assertEquals(setOf(pago), filas(lista))
        // Pendientes no se limita al período.
        assertEquals("Pendientes (2)", chip(lista, tipos, 4))
        assertEquals(setOf("Súper", "Farmacia"), filas(lista))

        chip(lista, R.id.llChipsCategorias, 1 + Categoria.ALIMENTACION.ordinal)
        assertEquals(setOf("Súper"), filas(lista))
        periodo(lista, 2)
        assertEquals(setOf("Súper", "Tortillas"), filas(lista))
        assertEquals("Q 375.00", texto(lista, R.id.tvResumenGasto))
        assertEquals(app.getString(R.string.gastado_historico), texto(lista, R.id.tvResumenLabel))

        chip(lista, R.id.llChipsCategorias, 0)
        periodo(lista, 1)
        assertEquals(setOf("Farmacia"), filas(lista))
        assertEquals("Q 60.00", texto(lista, R.id.tvResumenGasto))
        assertEquals("Ingresos: Q 0.00   |   Balance: Q -60.00", texto(lista, R.id.tvResumenIngresos))
    }

    @Test fun losLimitesDelPeriodoYElMesAlQueSeAplicaElGasto() {
        guardar(gasto("inicio del mes", 1.0, inicioMes(0)), gasto("fin del anterior", 1.0, inicioMes(0, -1)),
            gasto("inicio del anterior", 1.0, inicioMes(-1)), gasto("antes", 1.0, inicioMes(-1, -1)),
            gasto("aplicado a este mes", 1.0, hora(-1, 3), presupuesto = inicioMes(0)),
            gasto("aplicado al siguiente", 1.0, hora(0, 3), presupuesto = inicioMes(1)))
        val lista = lista(2)
        assertEquals(setOf("inicio del mes", "aplicado a este mes"), filas(lista))
        periodo(lista, 1)
        assertEquals(setOf("fin del anterior", "inicio del anterior"), filas(lista))
        periodo(lista, 2)
        assertEquals(6, filas(lista).size)
    }
}
