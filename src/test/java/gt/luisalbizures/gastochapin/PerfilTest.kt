package gt.luisalbizures.gastochapin

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.model.TemaApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class PerfilTest : PruebaApp() {

    private val repo get() = PerfilRepository.getInstance(RuntimeEnvironment.getApplication())
    private fun perfil() = runBlocking { repo.perfil.first() }

    private fun EditarPerfilActivity.campo(id: Int) = findViewById<EditText>(id)
    private fun EditarPerfilActivity.llenar(vararg campos: Pair<Int, String>) {
        campos.forEach { (id, texto) -> campo(id).setText(texto) }
        findViewById<View>(R.id.btnGuardarCambios).performClick()
    }

    private fun esperarPrecarga(pantalla: EditarPerfilActivity) =
        assertTrue(esperarHasta { pantalla.campo(R.id.etNombre).text.isNotEmpty() })

    @Test fun elPerfilSeGuardaYLosDemasAjustesQuedan() {
        runBlocking {
            repo.completarOnboarding(2000.0)
            repo.guardarTema(TemaApp.CLARO)
            repo.guardarNotifFacturas(false)
            repo.guardarNotifGastos(true)
            repo.guardarUltimoAvisoUpdate(1234L)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val mas = Robolectric.buildActivity(MasActivity::class.java).setup().get()
        mas.findViewById<View>(R.id.btnMasEditarPerfil).performClick()
        assertEquals(EditarPerfilActivity::class.java.name, shadowOf(mas).nextStartedActivity.component!!.className)

        val inicio = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        inicio.findViewById<View>(R.id.tvAvatar).performClick()
        val pantalla = Robolectric.buildActivity(EditarPerfilActivity::class.java, shadowOf(inicio).nextStartedActivity).setup().get()
        esperarPrecarga(pantalla)
        assertEquals("Ana", pantalla.campo(R.id.etNombre).text.toString())
        assertEquals("2000", pantalla.campo(R.id.etPresupuesto).text.toString())

        pantalla.findViewById<View>(R.id.llMoneda).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Dólar (USD)", menu.menu.getItem(1).title)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        assertEquals("$", pantalla.findViewById<TextView>(R.id.tvPrefijoPresupuesto).text)
        pantalla.llenar(R.id.etNombre to " luis Albizures ", R.id.etCorreo to "luis@example.com",
            R.id.etTelefono to "5555-1234", R.id.etPresupuesto to "3500.5")
        assertEquals("L", pantalla.findViewById<TextView>(R.id.tvPerfilAvatar).text)

        assertTrue(esperarHasta { pantalla.isFinishing })
        assertEquals("Perfil guardado", ShadowToast.getTextOfLatestToast())
        assertEquals(Perfil("luis Albizures", "luis@example.com", "5555-1234", Moneda.DOLAR, 3500.5, TemaApp.CLARO,
            onboardingCompletado = true, notificacionesFacturasActivas = false, notificacionesGastosActivas = true,
            ultimoAvisoUpdateMs = 1234L), perfil())
    }

    @Test fun nombreCorreoYPresupuestoInvalidosNoSeGuardan() {
        runBlocking { repo.completarOnboarding(2000.0) }
        val antes = perfil()
        val pantalla = Robolectric.buildActivity(EditarPerfilActivity::class.java).setup().get()
        esperarPrecarga(pantalla)
        val app = RuntimeEnvironment.getApplication()

        // Sólo el primer campo que falla lleva el error.
        pantalla.llenar(R.id.etNombre to "  ", R.id.etCorreo to "ana@")
        assertEquals(app.getString(R.string.perfil_error_nombre), pantalla.campo(R.id.etNombre).error)
        assertNull(pantalla.campo(R.id.etCorreo).error)
        pantalla.llenar(R.id.etNombre to "Ana", R.id.etCorreo to "ana@")
        assertEquals(app.getString(R.string.perfil_error_correo), pantalla.campo(R.id.etCorreo).error)
        pantalla.llenar(R.id.etCorreo to "", R.id.etPresupuesto to "0")
        assertEquals(app.getString(R.string.perfil_error_correo), pantalla.campo(R.id.etCorreo).error)
        for (presupuesto in listOf("0", "-5", "mil")) {
            pantalla.campo(R.id.etPresupuesto).error = null
            pantalla.llenar(R.id.etCorreo to "ana@example.com", R.id.etPresupuesto to presupuesto)
            assertEquals(app.getString(R.string.perfil_error_presupuesto), pantalla.campo(R.id.etPresupuesto).error)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pantalla.isFinishing)
        assertEquals(antes, perfil())
    }
}
