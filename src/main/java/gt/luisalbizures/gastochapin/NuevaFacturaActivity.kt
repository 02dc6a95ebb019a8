package gt.luisalbizures.gastochapin

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.db.InstanciaRecurrenteEntity
import gt.luisalbizures.gastochapin.data.db.TipoFactura
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.ui.BottomNavHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NuevaFacturaActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_FACTURA_ID_EDICION = "extra_factura_id_edicion"

        /**
         * Arma un Intent que abre esta pantalla en modo edición.
         */
        fun iniciarEdicion(ctx: Context, instanciaId: String): Intent =
            Intent(ctx, NuevaFacturaActivity::class.java)
                .putExtra(EXTRA_FACTURA_ID_EDICION, instanciaId)
    }

    private lateinit var etNombre: EditText
    private lateinit var etMonto: EditText
    private lateinit var etProveedor: EditText
    private lateinit var etNotas: EditText
    private lateinit var tvFecha: TextView
    private lateinit var tvGuardarHeader: TextView
    private lateinit var btnGuardar: MaterialButton
    private lateinit var sw3Dias: SwitchMaterial
    private lateinit var sw1Dia: SwitchMaterial

    private var frecuenciaSel = Frecuencia.MENSUAL
    /**
     * The default due date is 30 days after now. Calendar carries the overflow into the following
     * month or year.
     */
    private var fechaVencimiento: Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 30)
    }

    // Cada opción de frecuencia es un FrameLayout que contiene un LinearLayout con su label.
    private val frecuenciaContainers: MutableMap<Frecuencia, FrameLayout> = mutableMapOf()

    /**
     * Cuando vale `null`, estamos en modo "crear recurrente nuevo"
     * (una nueva factura = un nuevo contrato + primera instancia). Cuando
     * tiene una instancia, estamos editando la fecha y monto de esa factura en particular.
     */
    private var instanciaEditando: InstanciaRecurrenteEntity? = null

    /**
     * En modo edición, también precargamos el contrato padre para mostrar
     * datos heredados (frecuencia, recordatorios) de forma read-only.
     */
    private var contratoPadre: ContratoRecurrenteEntity? = null

    private enum class Frecuencia(@StringRes val label: Int) {
        MENSUAL(R.string.frec_mensual),
        QUINCENAL(R.string.frec_quincenal),
        CADA_3_MESES(R.string.frec_cada_3_meses),
        ANUAL(R.string.frec_anual)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nueva_factura)

        bindViews()
        setupHeader()
        setupNombreYMonto()
        setupFecha()
        setupFrecuencias()
        setupBotonGuardar()
        setupBottomNavigation()

        // Símbolo de moneda tomado del perfil.
        aplicarMonedaDelPerfil()

        // Estado inicial visual (mensual seleccionado, fecha = +30 días).
        actualizarFechaLabel()
        // Starts disabled, because the name and amount fields are empty at this point.
        actualizarHabilitadoGuardar()
        // Applies the default frequency's look before any edit data arrives. Edit mode later
        // re-selects from the contract.
        seleccionarFrecuencia(frecuenciaSel)

        // Si vino un ID de instancia, cargamos los datos para editar.
        // Si no vino, queda en modo "nueva factura".
        val editId = intent.getStringExtra(EXTRA_FACTURA_ID_EDICION)
        // The instance and contract load asynchronously. The form stays in creation state until
        // both arrive and are stored below.
        if (editId != null) {
            lifecycleScope.launch {
                val repo = RecurrentesRepository.getInstance(applicationContext)
                val instancia = repo.obtenerInstancia(editId)
                // The contract is looked up only when the instance exists. A missing instance or a
                // missing contract both end in the error branch.
                val contrato = instancia?.let { repo.obtenerContrato(it.contratoId) }
                if (instancia != null && contrato != null) {
                    instanciaEditando = instancia
                    contratoPadre = contrato
                    precargarDesdeInstancia(instancia, contrato)
                } else {
                    Toast.makeText(
                        this@NuevaFacturaActivity,
                        "No se pudo cargar la recurrente",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Closes the screen rather than leaving an edit form with nothing loaded.
                    finish()
                }
            }
        }
    }

    /**
     * Llena los campos con los datos del contrato + la instancia que se
     * está editando. Marca el título como "Editar factura" y bloquea los
     * campos heredados para que la identidad del contrato no se altere por accidente.
     */
    private fun precargarDesdeInstancia(
        instancia: InstanciaRecurrenteEntity,
        contrato: ContratoRecurrenteEntity
    ) {
        findViewById<TextView>(R.id.tvNfTitulo).setText(R.string.editar_factura_titulo)

        // Datos heredados del contrato — se muestran pero no se editan acá.
        etNombre.setText(contrato.nombre)
        etProveedor.setText(contrato.empresa)
        etNotas.setText(contrato.notas ?: "")
        seleccionarFrecuencia(frecuenciaDesdeString(contrato.frecuencia))
        sw3Dias.isChecked = contrato.recordatorio3Dias
        sw1Dia.isChecked = contrato.recordatorio1Dia

        // Datos propios de la instancia — los repobla.
        etMonto.setText(formatearMontoParaEdicion(instancia.monto))
        // Mutates the shared Calendar, so the date picker later opens on the instance's due date.
        fechaVencimiento.time = instancia.fechaVencimiento
        actualizarFechaLabel()
        // Runs after the fields are filled, so the inherited values are already visible when the
        // fields are dimmed.
        bloquearCamposHeredados()
        actualizarHabilitadoGuardar()
    }

    /**
     * Bloquea campos del encabezado cuando estamos editando una instancia.
     * La idea: "Editar factura" = ajustar lo particular de esta ocurrencia
     * (fecha y monto). Nombre, proveedor, notas, recordatorios y frecuencia
     * pertenecen al contrato.
     */
    private fun bloquearCamposHeredados() {
        val camposBloqueados = arrayOf<View>(
            etNombre, etProveedor, etNotas, sw3Dias, sw1Dia
        )
        camposBloqueados.forEach {
            it.isEnabled = false
            // Disabled fields are also dimmed so they read as fixed values from the contract.
            it.alpha = 0.55f
        }
        frecuenciaContainers.values.forEach {
            it.isClickable = false
            it.getChildAt(0).setOnClickListener(null)
            it.alpha = 0.55f
        }
    }

    /** Devuelve la frecuencia del enum a partir del string guardado en el contrato. */
    private fun frecuenciaDesdeString(frec: String): Frecuencia {
        // Frequency is matched against the localized label text, the same text `guardar()` stores.
        // A stored string that matches no label falls back to MENSUAL instead of failing.
        return Frecuencia.values().firstOrNull { getString(it.label) == frec }
            ?: Frecuencia.MENSUAL
    }

    /**
     * Devuelve el monto sin separador de miles y con el punto decimal que
     * se espera al parsearlo luego (igual que `guardar()`), no formatea
     * con separador local.
     */
    private fun formatearMontoParaEdicion(monto: Double): String {
        return if (monto % 1.0 == 0.0) {
            monto.toLong().toString()  // 950 en vez de 950.0
        } else {
            monto.toString()           // 950.5
        }
    }

    private fun bindViews() {
        etNombre = findViewById(R.id.etNfNombre)
        etMonto = findViewById(R.id.etNfMonto)
        etProveedor = findViewById(R.id.etNfProveedor)
        etNotas = findViewById(R.id.etNfNotas)
        tvFecha = findViewById(R.id.tvNfFecha)
        tvGuardarHeader = findViewById(R.id.tvNfGuardarHeader)
        btnGuardar = findViewById(R.id.btnNfGuardar)
        sw3Dias = findViewById(R.id.swNf3Dias)
        sw1Dia = findViewById(R.id.swNf1Dia)

        // Cada FrameLayout contiene un LinearLayout con la label; la selección
        // se marca vía `isSelected` sobre ese LinearLayout.
        frecuenciaContainers[Frecuencia.MENSUAL] = findViewById(R.id.flFrecMensual)
        frecuenciaContainers[Frecuencia.QUINCENAL] = findViewById(R.id.flFrecQuincenal)
        frecuenciaContainers[Frecuencia.CADA_3_MESES] = findViewById(R.id.flFrec3Meses)
        frecuenciaContainers[Frecuencia.ANUAL] = findViewById(R.id.flFrecAnual)

        // Inyecta las labels localizadas y conecta los clicks.
        frecuenciaContainers.forEach { (frec, fl) ->
            val ll = fl.getChildAt(0) as LinearLayout
            // Each container's first child must be a LinearLayout holding `tvFrecuenciaLabel`.
            // Otherwise the cast or the lookup fails when the screen is created.
            val tv = ll.findViewById<TextView>(R.id.tvFrecuenciaLabel)
            tv.setText(frec.label)
            // The click listener sits on the inner LinearLayout, not on the FrameLayout stored in
            // the map, so bloquearCamposHeredados removes it from there.
            ll.setOnClickListener { seleccionarFrecuencia(frec) }
        }
    }

    private fun setupHeader() {
        findViewById<TextView>(R.id.tvNfCancelar).setOnClickListener { finish() }
        tvGuardarHeader.setOnClickListener {
            // Repeats the enabled check, so the header text saves only under the same rule as the
            // button.
            if (tvGuardarHeader.isEnabled) guardar()
        }
    }

    private fun setupNombreYMonto() {
        val tw = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = actualizarHabilitadoGuardar()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        etNombre.addTextChangedListener(tw)
        etMonto.addTextChangedListener(tw)
    }

    private fun setupFecha() {
        val openPicker = View.OnClickListener { mostrarDatePicker() }
        findViewById<LinearLayout>(R.id.llNfFecha).setOnClickListener(openPicker)
        findViewById<TextView>(R.id.tvNfCambiarFecha).setOnClickListener(openPicker)
    }

    private fun mostrarDatePicker() {
        val dialog = DatePickerDialog(
            this,
            { _, year, month, day ->
                fechaVencimiento.set(year, month, day)
                actualizarFechaLabel()
            },
            fechaVencimiento.get(Calendar.YEAR),
            fechaVencimiento.get(Calendar.MONTH),
            fechaVencimiento.get(Calendar.DAY_OF_MONTH)
        )
        dialog.show()
    }

    private fun actualizarFechaLabel() {
        // Uses Guatemalan Spanish, so the month name is written out in Spanish.
        val sdf = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
        tvFecha.text = sdf.format(fechaVencimiento.time)
    }

    /**
     * Intentionally empty. Frequency clicks are wired in `bindViews`.
     */
    private fun setupFrecuencias() {
        // El click lo maneja cada opción (ver el setOnClickListener en bindViews).
    }

    private fun seleccionarFrecuencia(frec: Frecuencia) {
        frecuenciaSel = frec
        // Marca como seleccionada sólo la opción elegida y resalta su label.
        frecuenciaContainers.forEach { (f, fl) ->
            val sel = (f == frec)
            // The same child layout that `bindViews` wired up. `isSelected` on it drives the
            // selected look.
            val ll = fl.getChildAt(0) as LinearLayout
            val tv = ll.findViewById<TextView>(R.id.tvFrecuenciaLabel)
            ll.isSelected = sel
            tv.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (sel) R.color.orange else R.color.text_primary
                )
            )
        }
    }

    private fun setupBotonGuardar() {
        btnGuardar.setOnClickListener { guardar() }
    }

    private fun actualizarHabilitadoGuardar() {
        val tieneNombre = etNombre.text.toString().trim().isNotEmpty()
        // Text with a comma decimal, a negative number or no number at all counts as 0. In each
        // case saving stays disabled.
        val monto = etMonto.text.toString().toDoubleOrNull() ?: 0.0
        // Saving requires a non-blank name and an amount strictly greater than zero. Both save
        // controls follow this flag.
        val ok = tieneNombre && monto > 0
        btnGuardar.isEnabled = ok
        tvGuardarHeader.isEnabled = ok
        tvGuardarHeader.setTextColor(
            ContextCompat.getColor(
                this,
                if (ok) R.color.green_accent else R.color.gray_medium
            )
        )
    }

    private fun guardar() {
        val nombre = etNombre.text.toString().trim()
        val montoStr = etMonto.text.toString()
        // Leaves without saving or closing if the amount does not parse.
        val monto = montoStr.toDoubleOrNull() ?: return
        val empresa = etProveedor.text.toString().trim()
        // Blank notes are stored as null, not as an empty string.
        val notas = etNotas.text.toString().trim().ifEmpty { null }
        val tipo = TipoFactura.fromNombre(nombre)
        // Only the day of the chosen date goes into the contract. For example, a date on the 31st
        // stores 31.
        val diaVencimiento = fechaVencimiento.get(Calendar.DAY_OF_MONTH)
        // Read before the coroutine starts, so the branch taken matches the mode at the moment of
        // the tap.
        val instanciaExistente = instanciaEditando

        lifecycleScope.launch {
            val repo = RecurrentesRepository.getInstance(applicationContext)
            if (instanciaExistente == null) {
                // MODO CREACIÓN: nuevo contrato + su primera instancia.
                val contrato = ContratoRecurrenteEntity(
                    id = UUID.randomUUID().toString(),
                    nombre = nombre,
                    empresa = empresa,
                    tipo = tipo.name,
                    monto = monto,
                    frecuencia = getString(frecuenciaSel.label),
                    diaVencimiento = diaVencimiento,
                    activo = true,
                    fechaCreacion = Date(),
                    notas = notas,
                    recordatorio3Dias = sw3Dias.isChecked,
                    recordatorio1Dia = sw1Dia.isChecked
                )
                // The full chosen date becomes the first due date, while the contract keeps only
                // its day and frequency.
                repo.crearContrato(contrato, primerVencimiento = fechaVencimiento.time)
                // The provider is added in parentheses only when one was entered.
                val msgProveedor = if (empresa.isNotEmpty()) " (${empresa})" else ""
                Toast.makeText(
                    this@NuevaFacturaActivity,
                    getString(R.string.factura_guardada, "$nombre$msgProveedor", monto),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // MODO EDICIÓN: sólo se actualiza la instancia (fecha + monto).
                // Nombre/empresa/notas/frecuencia/recordatorios viven en el contrato.
                val instanciaActualizada = instanciaExistente.copy(
                    fechaVencimiento = fechaVencimiento.time,
                    monto = monto
                )
                // Only the instance changes. The contract's name, company, notes, frequency and
                // reminders stay as they were.
                repo.actualizarInstancia(instanciaActualizada)
                val msgProveedor = if (empresa.isNotEmpty()) " (${empresa})" else ""
                Toast.makeText(
                    this@NuevaFacturaActivity,
                    getString(R.string.factura_actualizada, "$nombre$msgProveedor"),
                    Toast.LENGTH_LONG
                ).show()
            }
            // Runs in both branches after the repository call returns, so the screen closes only
            // once the write has finished.
            finish()
        }
    }

    private fun aplicarMonedaDelPerfil() {
        lifecycleScope.launch {
            // Reads the profile once. A currency change made while this screen is open is not
            // reflected here.
            val perfil = PerfilRepository.getInstance(applicationContext).perfil.first()
            val moneda = perfil.moneda
            findViewById<TextView>(R.id.tvNfSimboloMoneda).text = moneda.simbolo
            findViewById<TextView>(R.id.tvNfPrefijoMonto).text = moneda.simbolo
        }
    }

    private fun setupBottomNavigation() {
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        BottomNavHelper.setup(
            activity = this,
            bottomNav = nav,
            currentTabId = R.id.nav_facturas,
            isPrimaryTab = false
        )
    }
}
