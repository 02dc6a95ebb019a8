/*
 * Shows every Categoria value as a tappable row and lets the user give it a custom name. onCreate
 * gets the repository and collects categoriasOverrides while the activity is at least STARTED.
 * Each map it emits is cached in overridesActuales and rebuilds the whole list. Tapping a row
 * opens a dialog prefilled from that cache, and saving sends the trimmed text to
 * guardarNombreCategoria. The row text changes only when the repository's flow emits again.
 */
package gt.luisalbizures.gastochapin

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.displayName
import kotlinx.coroutines.launch

/**
 * Pantalla para renombrar las categorias. Cada fila lista una categoria con su icono y nombre
 * actual. Tocar la fila abre un dialogo con EditText para escribir el nuevo nombre, que se
 * guarda como override de la categoria.
 */
class CategoriasActivity : AppCompatActivity() {

    private lateinit var perfilRepo: PerfilRepository
    private lateinit var llLista: LinearLayout
    /**
     * Last map received from the flow, read by mostrarDialogEditar so the dialog shows the same
     * name as the row; it stays empty until the first emission.
     */
    private var overridesActuales: Map<Categoria, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorias)

        perfilRepo = PerfilRepository.getInstance(applicationContext)
        llLista = findViewById(R.id.llCategoriasLista)

        findViewById<TextView>(R.id.btnCategoriasCerrar).setOnClickListener { finish() }

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts when it returns,
            // so rows are not rebuilt while the activity is off screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                perfilRepo.categoriasOverrides.collect { mapa ->
                    overridesActuales = mapa
                    renderLista(mapa)
                }
            }
        }
    }

    private fun renderLista(mapa: Map<Categoria, String>) {
        // Old rows are removed first, so each emission replaces the list instead of appending a
        // second copy of every category.
        llLista.removeAllViews()
        val inflater = LayoutInflater.from(this)
        Categoria.values().forEach { cat ->
            val item = inflater.inflate(R.layout.item_categoria_editable, llLista, false)
            item.findViewById<View>(R.id.itemCatBg)
                .setBackground(ContextCompat.getDrawable(this, cat.bgRes))
            item.findViewById<ImageView>(R.id.itemCatIcono).setImageResource(cat.iconRes)
            item.findViewById<TextView>(R.id.itemCatNombre).text = cat.displayName(this, mapa)
            // Hint visible cuando hay override activo.
            item.findViewById<TextView>(R.id.itemCatHintCustom).visibility =
                if (mapa.containsKey(cat)) View.VISIBLE else View.GONE
            item.setOnClickListener { mostrarDialogEditar(cat) }
            llLista.addView(item)
        }
    }

    private fun mostrarDialogEditar(cat: Categoria) {
        val actual = cat.displayName(this, overridesActuales)
        val input = EditText(this).apply {
            setText(actual)
            // Puts the cursor after the prefilled name, ready for editing.
            setSelection(actual.length)
            // Caps typed input at MAX_NOMBRE, which is 30 characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NOMBRE))
        }
        // Wrap en un contenedor para que respete el padding del dialog.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = resources.getDimensionPixelSize(R.dimen.dialog_padding_h)
            val padTop = resources.getDimensionPixelSize(R.dimen.dialog_padding_v)
            setPadding(pad, padTop, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.categorias_dialog_titulo, actual))
            .setView(container)
            .setPositiveButton(R.string.categorias_dialog_guardar) { _, _ ->
                val nuevo = input.text?.toString()?.trim() ?: ""
                // Blank input only shows a toast, and the positive button still closes the dialog,
                // so the user must tap the row again.
                if (nuevo.isBlank()) {
                    Toast.makeText(this, R.string.categorias_error_vacio, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The save runs in a coroutine; the new name reaches the screen through the
                // collector in onCreate, not from this call.
                lifecycleScope.launch { perfilRepo.guardarNombreCategoria(cat, nuevo) }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    companion object {
        private const val MAX_NOMBRE = 30
    }
}
