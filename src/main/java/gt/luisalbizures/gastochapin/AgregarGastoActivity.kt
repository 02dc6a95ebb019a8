/*
 * Runs a form that creates or edits a Gasto record (expense or income) with amount, type, date,
 * category, note, an optional photo and a flag that moves its budget to the next month. onCreate
 * builds the views, and when the intent carries a Gasto, precargarDesde fills the form and the
 * activity works in edit mode. Photos live as files under filesDir/fotos_gastos, and fotoOriginal,
 * fotoActual and fotoPendienteCaptura together decide which file belongs to the stored record,
 * which one is newly attached and which camera capture is still running, so replaced or abandoned
 * files get deleted. guardar builds the record; a new expense first opens FacturaEstadoBottomSheet
 * for invoice data, then persistirYCerrar writes through GastoRepository, removes a replaced
 * original photo and finishes. onDestroy deletes a newly attached photo when the user leaves
 * without saving.
 */
package gt.luisalbizures.gastochapin

import android.app.DatePickerDialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.displayName
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class AgregarGastoActivity : AppCompatActivity() {

    // ── Estado del formulario ─────────────────────────────────────────────────
    internal var tipoSeleccionado: Gasto.Tipo = Gasto.Tipo.GASTO
    /**
     * Default category; setupCategorias marks it as selected once the grid exists.
     */
    internal var categoriaSeleccionada: Categoria = Categoria.ALIMENTACION
    /**
     * Starts at the current moment including time of day; the date picker only changes year, month
     * and day, so the time of day stays as created.
     */
    internal var fechaSeleccionada: Calendar = Calendar.getInstance()

    // Modo edición
    private var gastoEditando: Gasto? = null
    // Foto del gasto original en modo edición (para no borrarla si el user la deja igual)
    internal var fotoOriginal: String? = null
    // Foto vigente (cambia si el user toma una nueva o elige de la galería, o si la quita)
    internal var fotoActual: String? = null
    // Ruta del archivo de la captura en curso, hasta que la cámara devuelva el resultado
    private var fotoPendienteCaptura: String? = null

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var etMonto: EditText
    private lateinit var etNota: EditText
    private lateinit var tvFecha: TextView
    private lateinit var tvGuardarHeader: TextView
    private lateinit var btnGuardar: MaterialButton
    private lateinit var tvToggleGasto: TextView
    private lateinit var tvToggleIngreso: TextView
    private lateinit var llToggle: LinearLayout
    private lateinit var gridCategorias: GridLayout
    private lateinit var btnAdjuntarFoto: TextView
    private lateinit var llFotoPreview: LinearLayout
    private lateinit var ivFotoPreview: ImageView
    private lateinit var btnCambiarFoto: TextView
    private lateinit var btnQuitarFoto: TextView
    private lateinit var cbAplicarMesSiguiente: CheckBox

    /**
     * One view per category, in Categoria.values() order, because setupCategorias adds them in
     * that order; seleccionarCategoria and the override loop in onCreate index this list with the
     * enum position.
     */
    private val categoriaViews = mutableListOf<LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agregar_gasto)

        // A missing or non-Gasto extra gives null, which means create mode.
        @Suppress("DEPRECATION")
        gastoEditando = intent.getSerializableExtra(Gasto.EXTRA_KEY) as? Gasto
        // After a recreation while the camera was open, its result still needs the file it wrote.
        fotoPendienteCaptura = savedInstanceState?.getString("foto_pendiente_captura")

        // bindViews must come first because every setup step uses the lateinit views, and
        // setupCategorias must run before precargarDesde because seleccionarCategoria indexes
        // categoriaViews.
        bindViews()
        setupHeader()
        setupMonto()
        setupToggle()
        setupFecha()
        setupCategorias()
        setupNota()
        setupFoto()
        setupBotonGuardar()
        setupBottomNavigation()

        // Precargar antes de actualizar label/botón para que los checks operen sobre el estado final
        gastoEditando?.let { precargarDesde(it) }

        updateFechaLabel()
        // In create mode the amount is still empty, so this call starts both save controls
        // disabled.
        actualizarHabilitadoGuardar()

        // Cargar overrides de categorías para mostrar nombres personalizados
        lifecycleScope.launch {
            // Only the first emitted value is read, so renames made elsewhere while the form is
            // open are not shown.
            categoriasOverrides = PerfilRepository.getInstance(applicationContext)
                .categoriasOverrides.first()
            // With no overrides the grid keeps the names set from nombreRes in setupCategorias.
            if (categoriasOverrides.isNotEmpty()) {
                // Safe to index because setupCategorias filled categoriaViews synchronously in
                // onCreate before this coroutine runs.
                Categoria.values().forEachIndexed { i, cat ->
                    categoriaViews[i].findViewById<TextView>(R.id.tvCategoriaNombre).text =
                        cat.displayName(this@AgregarGastoActivity, categoriasOverrides)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or a camera result after recreation would
        // lose its file path.
        outState.putString("foto_pendiente_captura", fotoPendienteCaptura)
    }

    /**
     * Fills every control from the record being edited; setText on etMonto fires the TextWatcher,
     * so the save state follows the loaded amount.
     */
    private fun precargarDesde(gasto: Gasto) {
        // Título + estado del botón por modo (resource según tipo)
        val tituloRes = if (gasto.tipo == Gasto.Tipo.INGRESO)
            R.string.editar_ingreso_titulo else R.string.editar_gasto_titulo
        findViewById<TextView>(R.id.tvTitulo).setText(tituloRes)
        btnGuardar.setText(R.string.guardar)

        etMonto.setText(formatearMontoParaEdicion(gasto.monto))
        // Puts the cursor after the loaded amount.
        etMonto.setSelection(etMonto.text.length)

        setTipo(gasto.tipo)
        fechaSeleccionada.time = gasto.fecha
        seleccionarCategoria(gasto.categoria)
        etNota.setText(gasto.nota.orEmpty())

        fotoOriginal = gasto.fotoPath
        fotoActual = gasto.fotoPath
        val path = gasto.fotoPath
        // When the stored file is gone the no-photo state is shown, but fotoActual still holds the
        // old path, so saving without touching the photo keeps that path in the record.
        if (path != null && File(path).exists()) {
            mostrarPreview(path)
        } else {
            mostrarEstadoSinFoto()
        }

        // Estado inicial del checkbox de "aplicar al mes siguiente"
        cbAplicarMesSiguiente.isChecked = gasto.fechaPresupuesto != null
    }

    // Si tiene decimales los muestra; si es entero los quita para que el user edite cómodo
    private fun formatearMontoParaEdicion(monto: Double): String {
        // 150.0 leaves no remainder and becomes "150"; 12.5 keeps its decimals as "12.5".
        return if (monto % 1.0 == 0.0) monto.toLong().toString() else monto.toString()
    }

    private fun bindViews() {
        etMonto = findViewById(R.id.etMonto)
        etNota = findViewById(R.id.etNota)
        tvFecha = findViewById(R.id.tvFecha)
        tvGuardarHeader = findViewById(R.id.tvGuardarHeader)
        btnGuardar = findViewById(R.id.btnGuardar)
        tvToggleGasto = findViewById(R.id.tvToggleGasto)
        tvToggleIngreso = findViewById(R.id.tvToggleIngreso)
        llToggle = findViewById(R.id.llToggle)
        gridCategorias = findViewById(R.id.gridCategorias)
        btnAdjuntarFoto = findViewById(R.id.btnAdjuntarFoto)
        llFotoPreview = findViewById(R.id.llFotoPreview)
        ivFotoPreview = findViewById(R.id.ivFotoPreview)
        btnCambiarFoto = findViewById(R.id.btnCambiarFoto)
        btnQuitarFoto = findViewById(R.id.btnQuitarFoto)
        cbAplicarMesSiguiente = findViewById(R.id.cbAplicarMesSiguiente)
    }

    private fun setupHeader() {
        findViewById<TextView>(R.id.tvCancelar).setOnClickListener { finish() }
        tvGuardarHeader.setOnClickListener {
            // Saving from the header only happens while the amount makes it enabled, the same rule
            // as btnGuardar.
            if (tvGuardarHeader.isEnabled) guardar()
        }
    }

    // ── Monto ─────────────────────────────────────────────────────────────────
    private fun setupMonto() {
        etMonto.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit of the amount recomputes whether saving is allowed.
                actualizarHabilitadoGuardar()
            }
        })
    }

    // ── Toggle Tipo ───────────────────────────────────────────────────────────
    private fun setupToggle() {
        tvToggleGasto.setOnClickListener { setTipo(Gasto.Tipo.GASTO) }
        tvToggleIngreso.setOnClickListener { setTipo(Gasto.Tipo.INGRESO) }
    }

    /**
     * Only stores the type and swaps the highlight between the two toggles; category and amount
     * are untouched.
     */
    private fun setTipo(tipo: Gasto.Tipo) {
        tipoSeleccionado = tipo
        when (tipo) {
            Gasto.Tipo.GASTO -> {
                tvToggleGasto.setBackgroundResource(R.drawable.bg_toggle_gasto)
                tvToggleGasto.setTextColor(ContextCompat.getColor(this, R.color.white))
                tvToggleIngreso.setBackgroundResource(android.R.color.transparent)
                tvToggleIngreso.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            }
            Gasto.Tipo.INGRESO -> {
                tvToggleIngreso.setBackgroundResource(R.drawable.bg_toggle_ingreso)
                tvToggleIngreso.setTextColor(ContextCompat.getColor(this, R.color.white))
                tvToggleGasto.setBackgroundResource(android.R.color.transparent)
                tvToggleGasto.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            }
        }
    }

    // ── Fecha ─────────────────────────────────────────────────────────────────
    private fun setupFecha() {
        findViewById<LinearLayout>(R.id.llFecha).setOnClickListener { mostrarDatePicker() }
        findViewById<TextView>(R.id.tvCambiarFecha).setOnClickListener { mostrarDatePicker() }
    }

    private fun mostrarDatePicker() {
        // The picker opens on the current selection; its month is zero-based like Calendar, so it
        // can be passed straight back to set.
        DatePickerDialog(
            this,
            { _, year, month, day ->
                fechaSeleccionada.set(year, month, day)
                updateFechaLabel()
            },
            fechaSeleccionada.get(Calendar.YEAR),
            fechaSeleccionada.get(Calendar.MONTH),
            fechaSeleccionada.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // Devuelve día 1 del mes que sigue a la fecha dada, a las 00:00:00.000
    private fun siguienteMesDe(fecha: Date): Date {
        // Day 1 is set before adding a month so the 31st of a month never clamps; the 31st of a
        // month followed by a 30-day month becomes the 1st of that next month at midnight.
        val cal = Calendar.getInstance().apply {
            time = fecha
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MONTH, 1)
        }
        return cal.time
    }

    private fun updateFechaLabel() {
        val hoy = Calendar.getInstance()
        // Year and day of year must both match; day of year alone would treat the same day in
        // another year as today.
        val esHoy = hoy.get(Calendar.YEAR) == fechaSeleccionada.get(Calendar.YEAR) &&
            hoy.get(Calendar.DAY_OF_YEAR) == fechaSeleccionada.get(Calendar.DAY_OF_YEAR)
        // The Spanish (Guatemala) locale gives Spanish month names, as in "5 de marzo" followed by
        // the year.
        val sdf = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
        val base = sdf.format(fechaSeleccionada.time)
        tvFecha.text = if (esHoy) "Hoy, $base" else base
    }

    // ── Categorías ────────────────────────────────────────────────────────────
    private fun setupCategorias() {
        val inflater = LayoutInflater.from(this)
        val screenWidth = resources.displayMetrics.widthPixels
        // padding horizontal (32dp) + dos separaciones entre columnas (8dp cada una)
        val totalPadding = (32 * resources.displayMetrics.density).toInt()
        val totalGap = (8 * resources.displayMetrics.density).toInt()
        // Example: a 1080 px wide screen at density 3 gives padding 96, gap 24 and item width
        // (1080 - 96 - 48) / 3 = 312 px.
        val itemWidth = (screenWidth - totalPadding - totalGap * 2) / 3

        Categoria.values().forEachIndexed { index, cat ->
            val item = inflater.inflate(R.layout.item_categoria, gridCategorias, false) as LinearLayout
            item.findViewById<ImageView>(R.id.ivCategoriaIconBg).setImageResource(cat.bgRes)
            item.findViewById<ImageView>(R.id.ivCategoriaIcon).setImageResource(cat.iconRes)
            item.findViewById<TextView>(R.id.tvCategoriaNombre).setText(cat.nombreRes)

            val params = GridLayout.LayoutParams().apply {
                width = itemWidth
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Three columns: index 4 goes to column 1, row 1.
                columnSpec = GridLayout.spec(index % 3)
                rowSpec = GridLayout.spec(index / 3)
                // Each inner side gets half a gap, so two neighbours add up to one full gap; the
                // first column has no left margin, the last no right margin and the first row no
                // top margin.
                val hGap = totalGap / 2
                setMargins(
                    if (index % 3 == 0) 0 else hGap,
                    if (index < 3) 0 else totalGap,
                    if ((index + 1) % 3 == 0) 0 else hGap,
                    0
                )
            }
            item.layoutParams = params
            item.setOnClickListener { seleccionarCategoria(cat) }

            gridCategorias.addView(item)
            categoriaViews.add(item)
        }

        // Marca la categoría seleccionada
        seleccionarCategoria(categoriaSeleccionada)
    }

    /**
     * Stores the choice and marks exactly one view as selected, matched by enum position.
     */
    private fun seleccionarCategoria(cat: Categoria) {
        categoriaSeleccionada = cat
        Categoria.values().forEachIndexed { i, c ->
            categoriaViews[i].isSelected = c == cat
        }
    }

    // ── Foto ──────────────────────────────────────────────────────────────────
    private var categoriasOverrides: Map<Categoria, String> = emptyMap()

    private fun setupFoto() {
        btnAdjuntarFoto.setOnClickListener { mostrarDialogoOrigenFoto() }
        btnCambiarFoto.setOnClickListener { mostrarDialogoOrigenFoto() }
        btnQuitarFoto.setOnClickListener { quitarFoto() }
    }

    /**
     * The dialog item positions must stay in the order of opciones: 0 is the camera, 1 the
     * gallery.
     */
    private fun mostrarDialogoOrigenFoto() {
        val opciones = arrayOf<CharSequence>(
            getString(R.string.foto_opcion_camara),
            getString(R.string.foto_opcion_galeria)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.foto_origen_titulo)
            .setItems(opciones) { _, which ->
                when (which) {
                    0 -> iniciarCapturaFoto()
                    1 -> iniciarSeleccionDesdeGaleria()
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun iniciarSeleccionDesdeGaleria() {
        try {
            // If no app can handle the request the launch throws and the user gets a toast
            // instead.
            pickImageLauncher.launch("image/*")
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.foto_error_galeria), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new uniquely named file path, exposes it through the FileProvider authority and
     * lets the camera write into it.
     */
    private fun iniciarCapturaFoto() {
        try {
            val dir = File(filesDir, "fotos_gastos").also { it.mkdirs() }
            val file = File(dir, "${UUID.randomUUID()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // Stored before launching so the result callback, and onSaveInstanceState across a
            // recreation, know which file the camera wrote.
            fotoPendienteCaptura = file.absolutePath
            takePictureLauncher.launch(uri)
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.foto_error_camara), Toast.LENGTH_SHORT).show()
            fotoPendienteCaptura = null
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { exito ->
        val candidato = fotoPendienteCaptura
        // Cleared at once so a later result cannot reuse this path.
        fotoPendienteCaptura = null
        if (exito && candidato != null) {
            // Borra la anterior si era una foto recién tomada que aún no se persistió (no la original)
            val anterior = fotoActual
            // The original is never deleted here; it is only removed after a successful save in
            // persistirYCerrar.
            if (anterior != null && anterior != fotoOriginal) {
                borrarArchivo(anterior)
            }
            fotoActual = candidato
            mostrarPreview(candidato)
        } else {
            // Cancelado o error: borra el archivo vacío que se creó
            candidato?.let { borrarArchivo(it) }
            // A success without a known path neither deletes nor warns.
            if (!exito) {
                Toast.makeText(this, getString(R.string.foto_no_tomada), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Copies the picked content into a new file under fotos_gastos, so a gallery photo is stored
     * as a file path like a camera capture.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            val dir = File(filesDir, "fotos_gastos").also { it.mkdirs() }
            val dest = File(dir, "${UUID.randomUUID()}.jpg")
            // If openInputStream returns null no copy happens and dest is never created, which the
            // next check catches.
            contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // A file missing or of length 0 counts as a failed copy, for example a source that
            // yielded no bytes.
            if (!dest.exists() || dest.length() == 0L) {
                // Copia fallida o vacía: descarta el archivo creado
                if (dest.exists()) borrarArchivo(dest.absolutePath)
                Toast.makeText(this, getString(R.string.foto_error_galeria), Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }
            // Same replacement rule as the camera: a previous new photo is deleted, the original
            // is kept.
            val anterior = fotoActual
            if (anterior != null && anterior != fotoOriginal) {
                borrarArchivo(anterior)
            }
            fotoActual = dest.absolutePath
            mostrarPreview(dest.absolutePath)
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.foto_error_galeria), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removing the photo keeps the original file; it is deleted only when the record is saved
     * without it, so cancelling still leaves the stored record intact.
     */
    private fun quitarFoto() {
        val anterior = fotoActual
        if (anterior != null && anterior != fotoOriginal) {
            borrarArchivo(anterior)
        }
        fotoActual = null
        mostrarEstadoSinFoto()
    }

    private fun mostrarPreview(path: String) {
        // Loads the image straight from the app file path.
        ivFotoPreview.setImageURI(Uri.fromFile(File(path)))
        llFotoPreview.visibility = View.VISIBLE
        btnAdjuntarFoto.visibility = View.GONE
    }

    private fun mostrarEstadoSinFoto() {
        ivFotoPreview.setImageURI(null)
        llFotoPreview.visibility = View.GONE
        btnAdjuntarFoto.visibility = View.VISIBLE
    }

    /**
     * Deletes on the IO dispatcher and ignores failures; the job is tied to the lifecycle scope,
     * so it is cancelled with it if the activity is destroyed first.
     */
    private fun borrarArchivo(path: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { File(path).takeIf { it.exists() }?.delete() }
        }
    }

    // ── Nota (sin listener especial, se lee al guardar) ───────────────────────
    private fun setupNota() { /* No se necesita listener adicional */ }

    // ── Botón guardar ─────────────────────────────────────────────────────────
    private fun setupBotonGuardar() {
        btnGuardar.setOnClickListener { guardar() }
    }

    private fun actualizarHabilitadoGuardar() {
        // Unparseable or empty text counts as 0: "" or "abc" disables saving, "0.5" enables it.
        val monto = etMonto.text.toString().toDoubleOrNull() ?: 0.0
        val habilitado = monto > 0
        btnGuardar.isEnabled = habilitado
        tvGuardarHeader.isEnabled = habilitado

        // Only the header text changes colour; the button reflects its state through isEnabled.
        val colorRes = if (habilitado) R.color.green_accent else R.color.gray_medium
        tvGuardarHeader.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    private fun guardar() {
        // Text that is not a number aborts saving without a message.
        val monto = etMonto.text.toString().toDoubleOrNull() ?: return
        // A blank or whitespace-only note is stored as null.
        val nota = etNota.text.toString().trim().takeIf { it.isNotEmpty() }
        // The budget date is derived from the selected date, so it lands on day 1 of the month
        // after it.
        val fechaPresupuesto = if (cbAplicarMesSiguiente.isChecked) siguienteMesDe(fechaSeleccionada.time) else null
        val editando = gastoEditando

        // copy keeps every field not listed here, such as the invoice data of the edited record.
        if (editando != null) {
            persistirYCerrar(
                editando.copy(
                    monto = monto,
                    tipo = tipoSeleccionado,
                    fecha = fechaSeleccionada.time,
                    categoria = categoriaSeleccionada,
                    nota = nota,
                    fotoPath = fotoActual,
                    fechaPresupuesto = fechaPresupuesto
                ),
                esEdicion = true
            )
        } else if (tipoSeleccionado == Gasto.Tipo.INGRESO) {
            // Ingreso: no hay estado_factura, se guarda directo
            persistirYCerrar(
                Gasto(
                    monto = monto,
                    tipo = tipoSeleccionado,
                    fecha = fechaSeleccionada.time,
                    categoria = categoriaSeleccionada,
                    nota = nota,
                    fotoPath = fotoActual,
                    fechaPresupuesto = fechaPresupuesto
                ),
                esEdicion = false
            )
        } else {
            // Gasto en modo creación: pedir estado de factura antes de persistir
            FacturaEstadoBottomSheet().apply {
                // monto, nota and fechaPresupuesto were captured when guardar ran, while type,
                // date, category and photo are read when the sheet returns.
                onEstadoSeleccionado = { estado, serie, numero, fechaFactura ->
                    persistirYCerrar(
                        Gasto(
                            monto = monto,
                            tipo = tipoSeleccionado,
                            fecha = fechaSeleccionada.time,
                            categoria = categoriaSeleccionada,
                            nota = nota,
                            fotoPath = fotoActual,
                            estadoFactura = estado,
                            empresa = serie,
                            numeroAutorizacionSat = numero,
                            fechaEmisionFactura = fechaFactura,
                            fechaPresupuesto = fechaPresupuesto
                        ),
                        esEdicion = false
                    )
                }
            }.show(supportFragmentManager, FacturaEstadoBottomSheet.TAG)
        }
    }

    // Set by the first save, so a second tap before finish() cannot store the record again.
    private var guardando = false

    /**
     * The flag is set before the coroutine starts, so a second call coming in while the first
     * write runs returns at once.
     */
    private fun persistirYCerrar(gasto: Gasto, esEdicion: Boolean) {
        if (guardando) return
        guardando = true
        lifecycleScope.launch {
            val repo = GastoRepository.getInstance(applicationContext)
            if (esEdicion) repo.actualizar(gasto) else repo.insertar(gasto)

            // Si la foto cambió en edición, borrar la original
            val original = fotoOriginal
            // Example: original A replaced by B, or removed so fotoActual is null; in both cases A
            // is deleted only after the write completes.
            if (original != null && original != fotoActual) {
                withContext(Dispatchers.IO) { runCatching { File(original).takeIf { it.exists() }?.delete() } }
            }

            // Marked before finish so onDestroy keeps the photo that now belongs to the record.
            guardoExitoso = true
            val msg = mensajeConfirmacion(gasto, esEdicion)
            Toast.makeText(this@AgregarGastoActivity, msg, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Edit mode wins over every other case; only new expenses reach the invoice-state branches.
     */
    private fun mensajeConfirmacion(gasto: Gasto, esEdicion: Boolean): String = when {
        esEdicion -> getString(R.string.gasto_actualizado)
        // Formats with two decimals, so 150.0 gives "Ingreso de Q150.00 registrado".
        gasto.tipo == Gasto.Tipo.INGRESO -> "Ingreso de Q%.2f registrado".format(gasto.monto)
        gasto.estadoFactura == EstadoFactura.SIN_FACTURA -> getString(R.string.gasto_guardado_sin_factura)
        gasto.estadoFactura == EstadoFactura.PENDIENTE -> getString(R.string.gasto_guardado_pendiente)
        else -> getString(R.string.gasto_guardado_con_factura)
    }

    // Si el user cierra sin guardar (crear o editar), borra cualquier foto recién adjuntada o capturada
    private var guardoExitoso = false

    override fun onDestroy() {
        super.onDestroy()
        // Nothing is deleted when the activity is not finishing, as on recreation, or after a
        // save.
        if (!isFinishing || guardoExitoso) return
        val actual = fotoActual
        if (actual != null && actual != fotoOriginal) {
            // Deleted synchronously here because the lifecycle scope is already cancelled at this
            // point.
            runCatching { File(actual).takeIf { it.exists() }?.delete() }
        }
    }

    // ── Bottom navigation ─────────────────────────────────────────────────────
    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Attaches the shared bottom navigation with the expenses item marked.
        BottomNavHelper.setup(this, bottomNav, R.id.nav_gastos, false)
    }
}
