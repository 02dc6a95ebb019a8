/*
 * Asks how an expense's invoice status should be recorded and reports the answer through
 * onEstadoSeleccionado. The selector offers three choices: "with invoice" swaps in a form, while
 * "without invoice" and "later" report at once and close the sheet. The form needs a non-empty
 * company, takes an optional SAT number and a date that defaults to today. Values given to
 * configurar are only read in onViewCreated, so configurar and the callback must be set before the
 * sheet is shown; if the callback is null, each choice just closes the sheet.
 */
package gt.luisalbizures.gastochapin

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gt.luisalbizures.gastochapin.model.EstadoFactura
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * BottomSheet para preguntar el estado de factura al usuario.
 */
class FacturaEstadoBottomSheet : BottomSheetDialogFragment() {

    /**
     * SELECTOR opens on the three options; FORMULARIO opens straight on the form and hides its
     * back button.
     */
    enum class Modo { SELECTOR, FORMULARIO }

    /** Resultado que se entrega al seleccionar una opción */
    var onEstadoSeleccionado: ((estado: EstadoFactura, empresa: String?, numeroSat: String?, fechaEmision: Date?) -> Unit)? = null

    // ── Configuración inicial (opcional) ─────────────────────
    private var modoInicial: Modo = Modo.SELECTOR
    private var empresaInicial: String? = null
    private var numeroSatInicial: String? = null
    private var fechaEmisionInicial: Date? = null

    /**
     * Only stores the values, so calling it after the view exists changes nothing on screen.
     */
    fun configurar(
        modo: Modo = Modo.SELECTOR,
        empresa: String? = null,
        numeroSat: String? = null,
        fechaEmision: Date? = null
    ) {
        modoInicial = modo
        empresaInicial = empresa
        numeroSatInicial = numeroSat
        fechaEmisionInicial = fechaEmision
    }

    // ── Estado interno ────────────────────────────────────────
    private val fechaSeleccionada: Calendar = Calendar.getInstance()

    /**
     * Assigned in bindViews; touching any of these before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var llSelector: LinearLayout
    private lateinit var llFormulario: LinearLayout
    private lateinit var llOpcionSi: LinearLayout
    private lateinit var llOpcionSin: LinearLayout
    private lateinit var llOpcionDespues: LinearLayout
    private lateinit var etEmpresa: EditText
    private lateinit var etNumeroSat: EditText
    private lateinit var tvFecha: TextView
    private lateinit var btnGuardar: TextView
    private lateinit var btnAtras: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_factura_estado, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first, because both setup methods and the prefill below use the lateinit
        // views.
        bindViews(view)
        setupEstadoSelector()
        setupEstadoFormulario()

        // Rellena valores iniciales si los hay
        empresaInicial?.let { etEmpresa.setText(it) }
        numeroSatInicial?.let { etNumeroSat.setText(it) }
        // Replaces the calendar's default of the current moment only when an initial date was
        // given.
        fechaEmisionInicial?.let { fechaSeleccionada.time = it }
        // Runs in both cases, so the date label is never left empty.
        actualizarEtiquetaFecha()

        // Si el modo inicial es FORMULARIO, muestra directo el formulario
        if (modoInicial == Modo.FORMULARIO) {
            llSelector.visibility = View.GONE
            llFormulario.visibility = View.VISIBLE
            // With the back button hidden, a sheet opened in form mode cannot return to the
            // selector.
            btnAtras.visibility = View.GONE
        }
    }

    private fun bindViews(view: View) {
        llSelector       = view.findViewById(R.id.llFacturaEstadoSelector)
        llFormulario     = view.findViewById(R.id.llFacturaEstadoFormulario)
        llOpcionSi       = view.findViewById(R.id.llOpcionSi)
        llOpcionSin      = view.findViewById(R.id.llOpcionSin)
        llOpcionDespues  = view.findViewById(R.id.llOpcionDespues)
        etEmpresa        = view.findViewById(R.id.etFacturaEmpresa)
        etNumeroSat      = view.findViewById(R.id.etFacturaNumeroSat)
        tvFecha          = view.findViewById(R.id.tvFacturaFecha)
        btnGuardar       = view.findViewById(R.id.btnFacturaFormGuardar)
        btnAtras         = view.findViewById(R.id.btnFacturaFormAtras)
    }

    // ── Opciones del selector ─────────────────────────────────
    private fun setupEstadoSelector() {
        llOpcionSi.setOnClickListener { mostrarFormulario() }

        llOpcionSin.setOnClickListener {
            onEstadoSeleccionado?.invoke(EstadoFactura.SIN_FACTURA, null, null, null)
            // Closes without throwing if the host's state has already been saved.
            dismissAllowingStateLoss()
        }

        llOpcionDespues.setOnClickListener {
            onEstadoSeleccionado?.invoke(EstadoFactura.PENDIENTE, null, null, null)
            dismissAllowingStateLoss()
        }
    }

    // ── Formulario ────────────────────────────────────────────
    private fun setupEstadoFormulario() {
        tvFecha.setOnClickListener { mostrarDatePicker() }

        btnAtras.setOnClickListener { mostrarSelector() }

        btnGuardar.setOnClickListener {
            val empresa     = etEmpresa.text.toString().trim()
            // Whitespace-only input such as "  " trims to empty and is reported as null.
            val numeroSat   = etNumeroSat.text.toString().trim().ifEmpty { null }

            // The company is checked after trimming, so spaces alone fail; the sheet stays open
            // and the callback is not called.
            if (empresa.isEmpty()) {
                etEmpresa.error = getString(R.string.factura_form_error_empresa)
                etEmpresa.requestFocus()
                return@setOnClickListener
            }

            // Only this path passes non-null extras: a non-blank company, the SAT number or null,
            // and the chosen date.
            onEstadoSeleccionado?.invoke(
                EstadoFactura.CON_FACTURA,
                empresa,
                numeroSat,
                fechaSeleccionada.time
            )
            dismissAllowingStateLoss()
        }
    }

    private fun mostrarFormulario() {
        llSelector.visibility   = View.GONE
        llFormulario.visibility = View.VISIBLE
        // Focus moves to the required company field.
        etEmpresa.requestFocus()
    }

    private fun mostrarSelector() {
        llFormulario.visibility = View.GONE
        llSelector.visibility   = View.VISIBLE
    }

    private fun mostrarDatePicker() {
        // The picker opens on the currently selected date, which is either the initial date or one
        // picked earlier.
        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                fechaSeleccionada.set(year, month, day)
                // set(year, month, day) keeps the calendar's time of day. The picker's month is
                // zero-based, matching Calendar.MONTH.
                actualizarEtiquetaFecha()
            },
            fechaSeleccionada.get(Calendar.YEAR),
            fechaSeleccionada.get(Calendar.MONTH),
            fechaSeleccionada.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun actualizarEtiquetaFecha() {
        // Uses a Guatemala Spanish locale, so the month name is written out in Spanish and the day
        // has no leading zero.
        val formato = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
        tvFecha.text = formato.format(fechaSeleccionada.time)
    }

    companion object {
        const val TAG = "factura_estado_bs"
    }
}
