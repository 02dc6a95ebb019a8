package gt.luisalbizures.gastochapin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque de la app dentro de Robolectric (no es una prueba: README, "Arrancar la app").
 * Abre la actividad MAIN/LAUNCHER del manifiesto con la GastoChapinApplication real y datos nuevos,
 * y el stand-in de stubs/servidor; sigue las pantallas que ella abre, imprime los textos de la pantalla a la que llega y guarda su imagen
 * en target/pantalla-*.png. Con -Darranque.presupuesto=N termina además el onboarding con ese presupuesto,
 * como lo haría el usuario, y muestra el inicio.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueApp {

    @Test
    fun arrancar() = StandIn().use { arrancarApp() }

    private fun arrancarApp() {
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var actividad = seguir(lanzador)
        mostrar(actividad)
        val presupuesto = System.getProperty("arranque.presupuesto") ?: return
        if (actividad is OnboardingActivity) {
            val boton = actividad.findViewById<TextView>(R.id.btnOnboardingAccion)
            repeat(4) { boton.performClick(); esperar() }
            val hoja = actividad.supportFragmentManager.findFragmentByTag(PresupuestoInicialBottomSheet.TAG)!!
            hoja.requireView().findViewById<TextView>(R.id.etPresupuestoInicial).text = presupuesto
            hoja.requireView().findViewById<View>(R.id.btnPresupuestoInicialConfirmar).performClick()
            esperar()
            actividad = seguir(shadowOf(actividad).nextStartedActivity)
            mostrar(actividad)
        }
    }

    /** Abre la actividad del intent y, mientras ella abra otra y termine, sigue a la siguiente. */
    private fun seguir(intent: Intent): Activity {
        val clase = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val actividad = Robolectric.buildActivity(clase, intent).setup().get()
        esperar()
        val siguiente = shadowOf(actividad).nextStartedActivity
        return if (actividad.isFinishing && siguiente != null) seguir(siguiente) else actividad
    }

    private fun esperar() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun mostrar(actividad: Activity) {
        val raiz = actividad.window.decorView
        println("== Pantalla: ${actividad.javaClass.simpleName}")
        textos(raiz).forEach { println("  $it") }
        val imagen = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        val target = File(System.getProperty("jdk.net.hosts.file")).parentFile.parentFile
        val archivo = File(target, "pantalla-${actividad.javaClass.simpleName}.png")
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Imagen: ${archivo.absolutePath}")
    }

    private fun textos(vista: View): List<String> = when {
        vista.visibility != View.VISIBLE -> emptyList()
        vista is TextView -> listOfNotNull(vista.text?.toString()?.takeIf { it.isNotBlank() })
        vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
        else -> emptyList()
    }
}
