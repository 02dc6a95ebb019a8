/*
 * Fills in the feedback form, taps send, and checks the toast shown and what standIn recorded.
 * Before each send, red sets the emulated connectivity to either a validated internet network or
 * no active network. A successful send records JSON with subject and message fields and closes the
 * screen. Blank fields or no network produce an error toast and nothing is recorded.
 */
package gt.luisalbizures.gastochapin

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

class FeedbackActivityTest : PruebaApp() {

    private val standIn = StandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Closes standIn after every test.
     */
    @After fun parar() = standIn.close()

    private fun red(validada: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // For the offline case, clears the active network info so the app sees no connection.
        if (!validada) return shadowOf(cm).setActiveNetworkInfo(null)
        val cap = ShadowNetworkCapabilities.newInstance()
        shadowOf(cap).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cap).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the capabilities to the current active network, marked with both internet
        // access and validated.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cap)
    }

    private fun enviar(asunto: String, mensaje: String): FeedbackActivity {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etFeedbackAsunto).setText(asunto)
        activity.findViewById<EditText>(R.id.etFeedbackMensaje).setText(mensaje)
        activity.findViewById<View>(R.id.btnFeedbackEnviar).performClick()
        return activity
    }

    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    @Test fun elFormularioLlegaAlServidorConLaMetadataDelEquipo() {
        red(validada = true)
        val activity = enviar("Botón de guardar", "No pasa nada al tocarlo")
        assertTrue(esperarHasta { activity.isFinishing })
        val envio = JSONObject(standIn.envios().single().readText())
        assertEquals("Botón de guardar", envio.getString("subject"))
        val mensaje = envio.getString("message")
        // The body is followed by a separator line and metadata: the app name and version, then
        // Device and OS lines.
        assertTrue(mensaje, mensaje.startsWith("No pasa nada al tocarlo\n\n---\nApp: GastoChapín v1.0.4\nDevice: "))
        assertTrue(mensaje, mensaje.contains("\nOS: Android "))
        toast(R.string.feedback_enviado_ok)
    }

    @Test fun asuntoOMensajeEnBlancoNoSeEnvian() {
        red(validada = true)
        enviar("   ", "Mensaje")
        toast(R.string.feedback_validacion_asunto)
        val activity = enviar("Asunto", "   ")
        toast(R.string.feedback_validacion_mensaje)
        // A rejected send leaves the button enabled so the user can correct the form and retry.
        assertTrue(activity.findViewById<View>(R.id.btnFeedbackEnviar).isEnabled)
        assertTrue(standIn.envios().isEmpty())
    }

    @Test fun sinRedDaElMensajeDeSinInternet() {
        red(validada = false)
        val activity = enviar("Asunto", "Mensaje")
        // The failure toast appears asynchronously, so the test waits for any toast before
        // checking which one it is.
        assertTrue(esperarHasta { ShadowToast.getTextOfLatestToast() != null })
        toast(R.string.feedback_error_red)
        assertFalse(activity.isFinishing)
        assertTrue(standIn.envios().isEmpty())
    }
}
