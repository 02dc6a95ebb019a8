/*
 * Edits the stored profile: it reads the current profile once from the repository's flow, fills
 * the form, keeps an avatar initial in step with the name field, and writes a validated copy back
 * before closing. monedaSeleccionada is shared state: prefill and the currency popup set it, and
 * guardar reads it. The view fields are lateinit, so bindViews has to run before any listener,
 * prefill or save touches them. Saving re-reads the latest profile and changes only the fields
 * this screen edits.
 */
package gt.luisalbizures.gastochapin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Edición de datos del perfil existente.
 *
 * - Dropdown de Moneda usando PopupMenu (anclado al campo).
 * - Avatar con la inicial del nombre, actualizado en vivo.
 * - Botones de cancelar / guardar en el header.
 * - Guardar persiste vía [PerfilRepository.guardar] y cierra la pantalla.
 */
class EditarPerfilActivity : AppCompatActivity() {

    private lateinit var etNombre: EditText
    private lateinit var etCorreo: EditText
    private lateinit var etTelefono: EditText
    private lateinit var etPresupuesto: EditText
    private lateinit var tvMonedaValor: TextView
    private lateinit var tvPrefijoPresupuesto: TextView
    private lateinit var tvAvatar: TextView

    private lateinit var repo: PerfilRepository
    /**
     * Stays QUETZAL until precargarDatos replaces it, so a save that runs before prefill finishes
     * stores QUETZAL.
     */
    private var monedaSeleccionada: Moneda = Moneda.QUETZAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_perfil)
        repo = PerfilRepository.getInstance(applicationContext)

        // Must come before the setup calls and the prefill coroutine, because they use the
        // lateinit views and would otherwise throw UninitializedPropertyAccessException.
        bindViews()
        setupHeader()
        setupCamera()
        setupMonedaDropdown()
        setupBotonGuardar()

        // Precargar datos del perfil actual
        lifecycleScope.launch {
            // first() takes only the current value, so later emissions never refill the form and
            // overwrite what the user typed.
            val actual = repo.perfil.first()
            precargarDatos(actual)
        }
    }

    private fun bindViews() {
        etNombre = findViewById(R.id.etNombre)
        etCorreo = findViewById(R.id.etCorreo)
        etTelefono = findViewById(R.id.etTelefono)
        etPresupuesto = findViewById(R.id.etPresupuesto)
        tvMonedaValor = findViewById(R.id.tvMonedaValor)
        tvPrefijoPresupuesto = findViewById(R.id.tvPrefijoPresupuesto)
        tvAvatar = findViewById(R.id.tvPerfilAvatar)

        etNombre.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // setText in precargarDatos also triggers this, so the avatar updates during
                // prefill as well.
                actualizarInicialAvatar(s?.toString().orEmpty())
            }
        })
    }

    private fun precargarDatos(perfil: Perfil) {
        etNombre.setText(perfil.nombre)
        etCorreo.setText(perfil.correo)
        etTelefono.setText(perfil.telefono)
        etPresupuesto.setText(formatearPresupuestoParaEdicion(perfil.presupuestoMensual))
        monedaSeleccionada = perfil.moneda
        tvMonedaValor.text = perfil.moneda.nombreLegible
        tvPrefijoPresupuesto.text = perfil.moneda.simbolo
        actualizarInicialAvatar(perfil.nombre)
    }

    /**
     * 1500.0 gives 1500.0 % 1.0 == 0.0 and shows "1500", while 1500.5 shows "1500.5".
     */
    private fun formatearPresupuestoParaEdicion(monto: Double): String =
        if (monto % 1.0 == 0.0) monto.toLong().toString() else monto.toString()

    private fun actualizarInicialAvatar(nombre: String) {
        // "  ana maria" trims to "ana maria" and yields "A". An empty or blank name splits to
        // [""], the inner firstOrNull returns null, and the avatar shows "?".
        val inicial = nombre.trim().split(' ').firstOrNull()
            ?.firstOrNull()?.toString()?.uppercase() ?: "?"
        tvAvatar.text = inicial
    }

    private fun setupHeader() {
        findViewById<TextView>(R.id.tvPerfilCancelar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvPerfilGuardarHeader).setOnClickListener {
            guardar()
        }
    }

    private fun setupCamera() {
        findViewById<View>(R.id.flPerfilCamera).setOnClickListener {
            Toast.makeText(
                this,
                "Cambiar foto (próximamente)",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Muestra un PopupMenu con las monedas disponibles, anclado al campo.
     */
    private fun setupMonedaDropdown() {
        findViewById<LinearLayout>(R.id.llMoneda).setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            // The item id and order are the enum index, which is what lets the click handler map
            // itemId back through Moneda.values().
            Moneda.values().forEachIndexed { idx, moneda ->
                popup.menu.add(0, idx, idx, "${moneda.nombreLegible} (${moneda.codigo})")
            }
            popup.setOnMenuItemClickListener { item ->
                val seleccionada = Moneda.values()[item.itemId]
                monedaSeleccionada = seleccionada
                tvMonedaValor.text = seleccionada.nombreLegible
                // Updates the visible name and the budget prefix at once, so they never disagree
                // with monedaSeleccionada.
                tvPrefijoPresupuesto.text = seleccionada.simbolo
                true
            }
            popup.show()
        }
    }

    private fun setupBotonGuardar() {
        findViewById<MaterialButton>(R.id.btnGuardarCambios).setOnClickListener {
            guardar()
        }
    }

    private fun guardar() {
        val nombre = etNombre.text.toString().trim()
        val correo = etCorreo.text.toString().trim()
        val telefono = etTelefono.text.toString().trim()
        val presupuestoStr = etPresupuesto.text.toString().trim()

        // Checks run in the order name, email, budget. The first failure sets an error on its
        // field, focuses it and stops the save. Phone is not checked and may be empty.
        if (nombre.isEmpty()) {
            etNombre.error = getString(R.string.perfil_error_nombre)
            etNombre.requestFocus(); return
        }
        // The whole trimmed text must match Android's EMAIL_ADDRESS pattern.
        if (correo.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
            etCorreo.error = getString(R.string.perfil_error_correo)
            etCorreo.requestFocus(); return
        }
        // "" or "abc" parse to null, and "0" or "-5" fail the > 0 check, so all four are rejected.
        val presupuesto = presupuestoStr.toDoubleOrNull()
        if (presupuesto == null || presupuesto <= 0) {
            etPresupuesto.error = getString(R.string.perfil_error_presupuesto)
            etPresupuesto.requestFocus(); return
        }

        // Built as a function so it can be applied to the profile read at save time, which keeps
        // every field this form doesn't edit at its stored value.
        val actualizado: (Perfil) -> Perfil = { it.copy(
            nombre = nombre,
            correo = correo,
            telefono = telefono,
            moneda = monedaSeleccionada,
            presupuestoMensual = presupuesto
        ) }

        lifecycleScope.launch {
            // Reads the profile again instead of reusing the one from onCreate.
            repo.guardar(actualizado(repo.perfil.first()))
            Toast.makeText(
                this@EditarPerfilActivity,
                getString(R.string.perfil_guardado),
                Toast.LENGTH_SHORT
            ).show()
            // Runs only after guardar has returned.
            finish()
        }
    }
}
