/*
 * Checks the home screen's month total, remaining budget, pending bill list, notification badge,
 * greeting and avatar. The user, expenses and recurring contracts are set up through the
 * PruebaPantalla helpers.
 */
package gt.luisalbizures.gastochapin

import android.widget.LinearLayout
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Gasto
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InicioTest : PruebaPantalla() {

    private fun gasto(monto: Double, fecha: Date, tipo: Gasto.Tipo = Gasto.Tipo.GASTO, presupuesto: Date? = null) =
        Gasto(monto, tipo, fecha, Categoria.OTROS, null, fechaPresupuesto = presupuesto)

    @Test fun elInicioSumaGastosYPagosDelMesYMuestraLasFacturasPendientes() {
        usuario("María José", 1000.0)
        val haceUnMes = inicioMes(-1, 3_600_000)
        // Spending this month comes to 330: 100 spent today, 30 from last month applied to this
        // month, and 200 paid for Cable. The 500 income, last month's 70, the 45 applied to next
        // month and the Gimnasio payment moved to last month are left out.
        guardar(gasto(100.0, Date()), gasto(500.0, Date(), Gasto.Tipo.INGRESO), gasto(70.0, haceUnMes),
            // Aplicado al mes siguiente: cuenta en este; el de este mes aplicado al siguiente, no.
            gasto(30.0, haceUnMes, presupuesto = inicioMes(0)), gasto(45.0, Date(), presupuesto = inicioMes(1)))
        contrato("Luz", 3); contrato("Agua", 4); contrato("Internet", 15)
        val cable = contrato("Cable", 20)
        val gimnasio = contrato("Gimnasio", -40)
        runBlocking {
            recurrentes.pagarInstancia(cable, 200.0)
            recurrentes.pagarInstancia(gimnasio, 999.0)
            // Gimnasio is paid, its contract cancelled and its payment date moved to last month,
            // so it neither counts this month nor shows as pending.
            recurrentes.cancelarContrato(recurrentes.obtenerContratoIdDeInstancia(gimnasio)!!)
            recurrentes.actualizarInstancia(recurrentes.obtenerInstancia(gimnasio)!!.copy(fechaPago = haceUnMes))
        }

        val inicio = abrir<MainActivity>()
        assertTrue(esperarHasta { texto(inicio, R.id.tvAmountSpent) == "Q 330.00" })
        // The 1000 budget minus 330 spent leaves 670.
        assertTrue(esperarHasta { texto(inicio, R.id.tvRemainingBudget) == "Te quedan Q 670.00 del presupuesto" })
        val facturas = inicio.findViewById<LinearLayout>(R.id.llFacturas)
        // Cable is paid and Gimnasio cancelled, so only the other three contracts are listed, each
        // name followed by its merchant in parentheses.
        assertEquals(listOf("Luz (Emp Luz)", "Agua (Emp Agua)", "Internet (Emp Internet)"),
            (0 until facturas.childCount).map { texto(facturas.getChildAt(it), R.id.tvFacturaNombre) })
        assertEquals("Vence en 3 días", texto(facturas.getChildAt(0), R.id.tvFacturaVence))
        // Solo Luz vence en 3 días o menos.
        assertTrue(visible(inicio, R.id.tvNotifBadge))
        assertEquals("1", texto(inicio, R.id.tvNotifBadge))
        // The greeting uses only the first word of the name, and the avatar shows its initial.
        assertEquals("¡Buenas, María! ¿Cómo va el día?", texto(inicio, R.id.tvGreeting))
        assertEquals("M", texto(inicio, R.id.tvAvatar))
    }

    @Test fun sinNombreSaludaEnGeneralYAvisaCuandoSePasaDelPresupuesto() {
        usuario("", 500.0)
        guardar(gasto(650.0, Date()))
        val inicio = abrir<MainActivity>()
        // Spending 650 against a 500 budget shows the 150 overspend.
        assertTrue(esperarHasta { texto(inicio, R.id.tvRemainingBudget) == "Te pasaste Q 150.00 del presupuesto" })
        assertEquals("¡Buenas! ¿Cómo va el día?", texto(inicio, R.id.tvGreeting))
        // With an empty name, the greeting leaves the name out and the avatar shows "?".
        assertEquals("?", texto(inicio, R.id.tvAvatar))
    }
}
