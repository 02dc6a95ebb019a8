/*
 * Renames categories on CategoriasActivity, opened from MasActivity as a user would open it, and
 * checks the result both in PerfilRepository's categoriasOverrides and on other screens. renombrar
 * taps a row, types into the AlertDialog's EditText and presses the positive button. nombres reads
 * the current overrides map. Names are trimmed, blank ones are rejected with a toast, and long
 * ones are cut to 30 characters.
 */
package gt.luisalbizures.gastochapin

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Categoria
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

class CategoriasTest : PruebaApp() {

    private fun nombres() = runBlocking {
        PerfilRepository.getInstance(RuntimeEnvironment.getApplication()).categoriasOverrides.first()
    }

    /** Más -> Categorías, como lo abre el usuario. */
    private fun abrirCategorias(): CategoriasActivity {
        val mas = Robolectric.buildActivity(MasActivity::class.java).setup().get()
        mas.findViewById<View>(R.id.itemCategorias).performClick()
        val pantalla = Robolectric.buildActivity(CategoriasActivity::class.java, shadowOf(mas).nextStartedActivity).setup().get()
        // Waits until the list holds one row per Categoria entry, so rows can be addressed by
        // index.
        esperarHasta { pantalla.findViewById<LinearLayout>(R.id.llCategoriasLista).childCount == Categoria.entries.size }
        return pantalla
    }

    private fun CategoriasActivity.fila(i: Int) = findViewById<LinearLayout>(R.id.llCategoriasLista).getChildAt(i)

    /** Toca la fila [i], escribe [nombre] en el diálogo y toca Guardar. */
    private fun CategoriasActivity.renombrar(i: Int, nombre: String) {
        fila(i).performClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialogo).view as ViewGroup).getChildAt(0) as EditText).setText(nombre)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the work posted by the positive button runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun elNombreNuevoSeVeEnLasOtrasPantallas() {
        val pantalla = abrirCategorias()
        pantalla.renombrar(0, "  Comida  ")
        assertTrue(esperarHasta { pantalla.fila(0).findViewById<TextView>(R.id.itemCatNombre).text == "Comida" })
        // The overrides map holds only renamed categories, keyed by enum, with the trimmed name.
        assertEquals(mapOf(Categoria.ALIMENTACION to "Comida"), nombres())
        // itemCatHintCustom shows only on rows whose name was changed.
        assertEquals(View.VISIBLE, pantalla.fila(0).findViewById<View>(R.id.itemCatHintCustom).visibility)
        assertEquals(View.GONE, pantalla.fila(1).findViewById<View>(R.id.itemCatHintCustom).visibility)

        val agregar = Robolectric.buildActivity(AgregarGastoActivity::class.java).setup().get()
        val grid = agregar.findViewById<GridLayout>(R.id.gridCategorias)
        assertTrue(esperarHasta { grid.getChildAt(0).findViewById<TextView>(R.id.tvCategoriaNombre).text == "Comida" })
        // A category without an override keeps its default name.
        assertEquals("Transporte", grid.getChildAt(1).findViewById<TextView>(R.id.tvCategoriaNombre).text)

        val gastos = Robolectric.buildActivity(GastosActivity::class.java).setup().get()
        val chips = gastos.findViewById<LinearLayout>(R.id.llChipsCategorias)
        // The renamed first category is expected on the chip at index 1, not 0.
        assertTrue(esperarHasta { (chips.getChildAt(1) as TextView).text == "Comida" })
    }

    @Test fun unNombreVacioSeRechazaYUnoLargoSeCorta() {
        val pantalla = abrirCategorias()
        pantalla.renombrar(0, "   ")
        // A blank name is refused with this toast, and the later map check confirms nothing was
        // stored for the first row.
        assertEquals("El nombre no puede quedar vacío", ShadowToast.getTextOfLatestToast())
        pantalla.renombrar(1, "x".repeat(40))
        assertTrue(esperarHasta { nombres().isNotEmpty() })
        // The 40 characters are cut down to the first 30.
        assertEquals(mapOf(Categoria.TRANSPORTE to "x".repeat(30)), nombres())
    }
}
