package gt.luisalbizures.gastochapin

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Gasto
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReportesTest : PruebaApp() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun mesAnterior(): Date = Calendar.getInstance().apply {
        add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 12)
    }.time

    private fun gasto(monto: Double, cat: Categoria, fecha: Date = Date(), tipo: Gasto.Tipo = Gasto.Tipo.GASTO) =
        runBlocking { GastoRepository.getInstance(app).insertar(Gasto(monto, tipo, fecha, cat, null)) }

    /** Movimientos -> "Ver reporte", como lo abre el usuario. */
    private fun abrirReportes(): ReportesActivity {
        val lista = Robolectric.buildActivity(GastosActivity::class.java).setup().get()
        lista.findViewById<View>(R.id.tvResumenVerReporte).performClick()
        return Robolectric.buildActivity(ReportesActivity::class.java, shadowOf(lista).nextStartedActivity).setup().get()
    }

    private fun ReportesActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ReportesActivity.fila(i: Int) = findViewById<LinearLayout>(R.id.llReportesCategorias).getChildAt(i).let { f ->
        listOf(R.id.tvReporteCatNombre, R.id.tvReporteCatMonto, R.id.tvReporteCatPorcentaje).map { f.findViewById<TextView>(it).text.toString() }
    }

    @Test fun elReporteDelMesSaleDeLosGastosYLosPagosGuardados() {
        runBlocking {
            PerfilRepository.getInstance(app).completarOnboarding(1000.0)
            val recurrentes = RecurrentesRepository.getInstance(app)
            recurrentes.crearContrato(ContratoRecurrenteEntity("luz", "Luz", "EEGSA", "LUZ", 250.0, "Mensual", 15,
                fechaCreacion = Date()), Date())
            recurrentes.pagarInstancia(recurrentes.observarHistorialDeContrato("luz").first().single().id, 200.0)
        }
        gasto(300.0, Categoria.ALIMENTACION)
        gasto(100.0, Categoria.TRANSPORTE)
        gasto(2000.0, Categoria.REMESAS, tipo = Gasto.Tipo.INGRESO)
        gasto(500.0, Categoria.SALUD, mesAnterior())

        val r = abrirReportes()
        assertTrue(esperarHasta { r.findViewById<LinearLayout>(R.id.llReportesCategorias).childCount == 2 })
        assertEquals("Q 600.00", r.texto(R.id.tvReporteMontoTotal))
        assertEquals("Ingresos: Q 2,000.00   |   Saldo: Q 1,400.00", r.texto(R.id.tvReporteIngresosSaldo))
        assertEquals("60% de tu presupuesto de Q 1,000.00", r.texto(R.id.tvReportePorcentajePresupuesto))
        assertEquals(60, r.findViewById<ProgressBar>(R.id.pbReportePresupuesto).progress)
        assertEquals(listOf("Alimentación", "Q 300.00", "75%"), r.fila(0))
        assertEquals(listOf("Transporte", "Q 100.00", "25%"), r.fila(1))
        assertEquals("Tu mayor gasto fue en Alimentación", r.texto(R.id.tvReporteInsightPrincipal))
        assertEquals("Gastaste Q 100.00 más que el mes anterior", r.texto(R.id.tvReporteInsightSecundario))
    }

    @Test fun sinGastosYDespuesPasadoDelPresupuesto() {
        runBlocking { PerfilRepository.getInstance(app).completarOnboarding(100.0) }
        val r = abrirReportes()
        assertTrue(esperarHasta { r.texto(R.id.tvReporteInsightPrincipal) == "Sin gastos en este período" })
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.tvReporteSinDatos).visibility)
        assertEquals("Todavía no hay datos del mes anterior para comparar", r.texto(R.id.tvReporteInsightSecundario))
        assertEquals("0% de tu presupuesto de Q 100.00", r.texto(R.id.tvReportePorcentajePresupuesto))

        // Con la pantalla abierta: 150 este mes (un ingreso no cuenta como gasto) y 200 el mes pasado.
        gasto(150.0, Categoria.SERVICIOS)
        gasto(80.0, Categoria.OTROS, tipo = Gasto.Tipo.INGRESO)
        gasto(200.0, Categoria.SERVICIOS, mesAnterior())
        assertTrue(esperarHasta { r.texto(R.id.tvReporteInsightSecundario) == "Gastaste Q 50.00 menos que el mes anterior" })
        assertEquals("150% de tu presupuesto de Q 100.00", r.texto(R.id.tvReportePorcentajePresupuesto))
        assertEquals(100, r.findViewById<ProgressBar>(R.id.pbReportePresupuesto).progress)
        assertEquals("Ingresos: Q 80.00   |   Saldo: Q -70.00", r.texto(R.id.tvReporteIngresosSaldo))
        assertEquals(1, r.findViewById<LinearLayout>(R.id.llReportesCategorias).childCount)
        assertEquals(listOf("Servicios", "Q 150.00", "100%"), r.fila(0))
        assertEquals(View.GONE, r.findViewById<View>(R.id.tvReporteSinDatos).visibility)
    }
}
