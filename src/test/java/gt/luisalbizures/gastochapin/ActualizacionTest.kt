/*
 * Checks the update prompt shown when MainActivity starts. Before each test onboarding is marked
 * done. arrancarCon writes a version description into the StandIn's version file, launches
 * MainActivity, advances the main looper five seconds and returns the newest AlertDialog, or null
 * if there is none. A higher version code must give a dialog that is showing and titled with the
 * version name, while the build's own code must give no dialog. The StandIn is closed after every
 * test.
 */
package gt.luisalbizures.gastochapin

import android.os.Looper
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ActualizacionTest : PruebaApp() {

    private val standIn = StandIn()

    @Before fun onboardingHecho() = runBlocking {
        PerfilRepository.getInstance(RuntimeEnvironment.getApplication()).completarOnboarding(2000.0)
    }

    @After fun parar() = standIn.close()

    /** Publica la versión, arranca la app y deja pasar los 5 s del chequeo. */
    private fun arrancarCon(versionCode: Int, versionName: String): android.app.AlertDialog? {
        standIn.version.writeText("""{"version_code":$versionCode,"version_name":"$versionName","url_apk":"https://updates.example/gastochapin.apk"}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After the five seconds it polls up to 5000 ms more; when no dialog appears the wait
        // simply runs out and null is returned.
        esperarHasta(5_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun unaVersionMasNuevaMuestraElDialogo() {
        val dialogo = arrancarCon(BuildConfig.VERSION_CODE + 1, "1.0.5")!!
        assertTrue(dialogo.isShowing)
        assertEquals("Nueva versión 1.0.5", shadowOf(dialogo).title)
    }

    @Test fun laMismaVersionNoMuestraNada() {
        // The build's own code and name must leave no dialog, so null is the expected result here.
        assertNull(arrancarCon(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME))
    }
}
