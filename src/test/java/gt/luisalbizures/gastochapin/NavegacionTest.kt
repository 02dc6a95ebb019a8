package gt.luisalbizures.gastochapin

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NavegacionTest : PruebaApp() {

    private val pestanas = mapOf(
        R.id.nav_inicio to MainActivity::class.java, R.id.nav_gastos to GastosActivity::class.java,
        R.id.nav_facturas to FacturasActivity::class.java, R.id.nav_mas to MasActivity::class.java)

    @Before fun onboardingHecho() = runBlocking {
        PerfilRepository.getInstance(RuntimeEnvironment.getApplication()).completarOnboarding(2000.0)
    }

    private fun <T : Activity> abrir(clase: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(clase, intent).setup().get()
    private fun Activity.barra() = findViewById<BottomNavigationView>(R.id.bottomNav)
    private fun Activity.tocarPestana(id: Int): Intent? {
        barra().findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test fun desdeUnaPestanaCadaPestanaAbreSuPantalla() {
        val inicio = abrir(MainActivity::class.java)
        assertNull(inicio.tocarPestana(R.id.nav_inicio))
        for ((id, clase) in pestanas - R.id.nav_inicio) {
            val intent = inicio.tocarPestana(id)!!
            assertEquals(clase.name, intent.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
            assertEquals(id, abrir(clase, intent).barra().selectedItemId)
        }
        assertFalse(inicio.isFinishing)
    }

    @Test fun unaPantallaSecundariaSeCierraAlElegirOtraPestana() {
        for ((id, clase) in pestanas) {
            // Reportes cuelga de Movimientos y Premium de Más.
            val secundaria = abrir(if (id == R.id.nav_gastos) PremiumActivity::class.java else ReportesActivity::class.java)
            assertEquals(clase.name, secundaria.tocarPestana(id)!!.component!!.className)
            assertTrue(secundaria.isFinishing)
        }
    }
}
