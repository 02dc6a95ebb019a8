package gt.luisalbizures.gastochapin

import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnboardingTest : PruebaPantalla() {

    private val lanzador get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Desde el lanzador: el onboarding, sus 4 pantallas y la hoja del presupuesto. */
    private fun hastaLaHoja(): OnboardingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get()
        assertTrue(main.isFinishing)
        val onboarding = siguiente<OnboardingActivity>(main)
        repeat(4) { tocar(onboarding, R.id.btnOnboardingAccion) }
        assertEquals(3, onboarding.findViewById<ViewPager2>(R.id.vpOnboarding).currentItem)
        assertEquals(app.getString(R.string.onboarding_btn_empezar_ahora), texto(onboarding, R.id.btnOnboardingAccion))
        return onboarding
    }

    @Test fun laPrimeraVezPideElPresupuestoYLuegoVaDirectoAlInicio() {
        val onboarding = hastaLaHoja()
        val hoja = hoja(onboarding, PresupuestoInicialBottomSheet.TAG)
        escribir(hoja, R.id.etPresupuestoInicial, "3500")
        tocar(hoja, R.id.btnPresupuestoInicialConfirmar)
        assertTrue(esperarHasta { onboarding.isFinishing })
        assertEquals(true to 3500.0, perfil().run { onboardingCompletado to presupuestoMensual })

        val inicio = siguiente<MainActivity>(onboarding)
        assertTrue(esperarHasta { texto(inicio, R.id.tvMonthlyBudget) == "Presupuesto mensual: Q 3,500.00" })
        assertEquals("Q 0.00", texto(inicio, R.id.tvAmountSpent))
        // La app no siembra datos de ejemplo al arrancar.
        assertTrue(gastos().isEmpty())

        val otraVez = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get()
        assertFalse(otraVez.isFinishing)
        assertNull(shadowOf(otraVez).nextStartedActivity)
    }

    @Test fun laHojaRechazaUnPresupuestoVacioOCero() {
        val onboarding = hastaLaHoja()
        val hoja = hoja(onboarding, PresupuestoInicialBottomSheet.TAG)
        val campo = hoja.findViewById<EditText>(R.id.etPresupuestoInicial)
        for (valor in listOf("", "0")) {
            campo.error = null
            escribir(hoja, R.id.etPresupuestoInicial, valor)
            tocar(hoja, R.id.btnPresupuestoInicialConfirmar)
            assertEquals(valor, app.getString(R.string.perfil_error_presupuesto), campo.error?.toString())
        }
        esperarHasta(300) { false }
        assertFalse(perfil().onboardingCompletado)
        assertFalse(onboarding.isFinishing)
    }
}
