/*
 * Exercises the Más screen: the theme choice, the premium buttons, rating, sharing, the about
 * dialog, the privacy policy, and the fallbacks when no app can open a link. MasActivity.tocar
 * clicks a view and returns the intent the screen started, if any, consuming it. The theme test
 * also builds a fresh application object to check that the saved theme is applied at startup.
 */
package gt.luisalbizures.gastochapin

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.TemaApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MasTest : PruebaApp() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The web store page for this application id, expected in the share text and as the rating
     * fallback.
     */
    private val tienda = "https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}"
    /**
     * The privacy address that the about dialog opens and the browser error toast prints.
     */
    private val privacidad = "https://gastochapin.example/privacidad"

    private fun mas() = Robolectric.buildActivity(MasActivity::class.java).setup().get()
    private fun MasActivity.tocar(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test fun elTemaSeAplicaAlMomentoYAlSiguienteArranque() {
        var anterior = TemaApp.SISTEMA
        for (tema in listOf(TemaApp.CLARO, TemaApp.SISTEMA, TemaApp.OSCURO)) {
            val pantalla = mas()
            // Each fresh screen shows the theme chosen in the previous round, starting from
            // SISTEMA.
            assertTrue(esperarHasta { pantalla.findViewById<TextView>(R.id.tvMasTemaValor).text == anterior.nombreLegible })
            pantalla.tocar(R.id.itemModoOscuro)
            // The clicked option index is the enum ordinal, so the dialog's items must follow
            // TemaApp's declaration order.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tema.ordinal)
            // The choice is applied at once as the default night mode and is also stored in the
            // profile.
            assertTrue(tema.name, esperarHasta { AppCompatDelegate.getDefaultNightMode() == tema.nightMode })
            assertEquals(tema, runBlocking { PerfilRepository.getInstance(app).perfil.first().tema })
            assertTrue(esperarHasta { pantalla.isDestroyed }) // la pantalla se recrea con el tema nuevo
            anterior = tema
        }

        // Siguiente arranque: el proceso empieza con el modo por defecto y la app lee el tema guardado.
        soltarActividadesDeAppCompat()
        // Simulates the next launch with a new application instance on the same base context.
        // attachBaseContext is protected, hence the reflective call.
        val siguiente = GastoChapinApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(siguiente, app.baseContext)
        siguiente.onCreate()
        // The last choice was OSCURO, which onCreate must turn back into MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test fun cadaBotonDePremiumDiceProximamente() {
        // The intent Más started for premium is reused below to open PremiumActivity.
        val desdeMas = mas().tocar(R.id.btnMasObtenerPremium)!!
        val reportes = Robolectric.buildActivity(ReportesActivity::class.java).setup().get()
        reportes.findViewById<View>(R.id.btnReportePremium).performClick()
        // The reports screen's premium button leads to the same PremiumActivity.
        assertEquals(PremiumActivity::class.java.name, shadowOf(reportes).nextStartedActivity.component!!.className)

        val premium = Robolectric.buildActivity(PremiumActivity::class.java, desdeMas).setup().get()
        for (id in listOf(R.id.btnPremiumUnirse, R.id.btnPremiumPagar, R.id.btnPremiumRestaurar)) {
            premium.findViewById<View>(id).performClick()
            assertEquals("Próximamente", ShadowToast.getTextOfLatestToast())
        }
        // Exactly one toast per button, three in all.
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test fun calificarCompartirAcercaDeYPrivacidad() {
        val pantalla = mas()
        val calificar = pantalla.tocar(R.id.itemCalificar)!!
        assertEquals(Intent.ACTION_VIEW, calificar.action)
        // Rating first tries the store app through a market-scheme link carrying the package name.
        assertEquals("market://details?id=gt.luisalbizures.gastochapin", calificar.dataString)

        val selector = pantalla.tocar(R.id.itemCompartir)!!
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        assertEquals("Compartir con", selector.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps a plain-text send intent.
        val envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("text/plain", envio.type)
        assertEquals("Llevá el control de tus gastos con GastoChapín: $tienda", envio.getStringExtra(Intent.EXTRA_TEXT))

        pantalla.tocar(R.id.itemAcercaDe)
        val acerca = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Acerca de GastoChapín", shadowOf(acerca).title)
        val mensaje = shadowOf(acerca).message.toString()
        assertTrue(mensaje, mensaje.startsWith("Versión ${BuildConfig.VERSION_NAME}\nÚltima actualización: "))
        // The about dialog's neutral button opens the privacy page. Idling the main looper lets
        // the click's pending work run before the started intent is read.
        acerca.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(privacidad, shadowOf(pantalla).nextStartedActivity.dataString)

        val politica = pantalla.tocar(R.id.itemPrivacidad)!!
        assertEquals(Intent.ACTION_VIEW, politica.action)
        assertEquals(app.getString(R.string.privacy_policy_url), politica.dataString)
    }

    @Test fun sinPlayStoreVaALaWebYSinNavegadorAvisa() {
        // With checkActivities on, Robolectric starts only intents that a registered activity
        // resolves, so here no link opens and the screen shows its error toasts.
        shadowOf(app).checkActivities(true)
        val pantalla = mas()
        pantalla.tocar(R.id.itemCalificar)
        assertEquals("No se pudo abrir Play Store.", ShadowToast.getTextOfLatestToast())
        pantalla.tocar(R.id.itemPrivacidad)
        assertEquals("No se pudo abrir el navegador. La URL es:\n$privacidad", ShadowToast.getTextOfLatestToast())

        val navegador = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "navegador"; name = "Navegador" } }
        // Registering a browser activity for the web store page lets the rating fallback resolve,
        // so the next tap opens that page instead.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(tienda)), navegador)
        assertEquals(tienda, pantalla.tocar(R.id.itemCalificar)!!.dataString)
    }
}
