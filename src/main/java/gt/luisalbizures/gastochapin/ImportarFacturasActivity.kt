/*
 * Lets the user pick FEL XML files or a version-2 JSON export and turns each invoice into an
 * ImportPaqueteSat, which holds the expense, its SAT detail and its line items. The packages are
 * shown in a checklist, and the user imports the chosen ones. Control runs from a picker callback
 * to cargarXmls or cargarArchivoJson, which read the files on the IO dispatcher. It then goes to
 * poblarPreview, which flags duplicates against stored authorization numbers, then to renderLista
 * and actualizarContadores, and finally to confirmarImport and confirmarSeleccionados, which write
 * through GastoRepository and close the screen. The lists paquetes, seleccionados and duplicados
 * are read by position, so they must always be rebuilt together.
 */
package gt.luisalbizures.gastochapin

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleEntity
import gt.luisalbizures.gastochapin.data.db.FacturaSatItemEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.GastoRepository.ImportPaqueteSat
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.importjson.CategorizadorHeuristico
import gt.luisalbizures.gastochapin.importjson.FelXmlParseado
import gt.luisalbizures.gastochapin.importjson.FelXmlParser
import gt.luisalbizures.gastochapin.importjson.ImportVersionProbe
import gt.luisalbizures.gastochapin.importjson.ImportWrapperV2
import gt.luisalbizures.gastochapin.importjson.NotaBuilder
import gt.luisalbizures.gastochapin.importjson.aPaqueteSat
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.displayName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ImportarFacturasActivity : AppCompatActivity() {

    companion object {
        /**
         * ignoreUnknownKeys lets extra fields in the file pass without failing the decode. The
         * same parser serves both the version probe and the full decode.
         */
        private val jsonParser = Json { ignoreUnknownKeys = true }
    }

    private enum class Modo { XML, JSON }

    /**
     * Records which kind of file was loaded last. btnCambiar uses it to reopen the same picker,
     * and actualizarInfoArchivo uses it to choose its message. It starts as XML before anything is
     * loaded.
     */
    private var modoActual = Modo.XML

    // Vistas
    private lateinit var llVacio: LinearLayout
    private lateinit var llPreview: LinearLayout
    private lateinit var tvInfo: TextView
    private lateinit var llLista: LinearLayout
    private lateinit var tvSeleccionados: TextView
    private lateinit var btnConfirmar: TextView
    private lateinit var btnSeleccionar: TextView
    private lateinit var btnSeleccionarXml: TextView
    private lateinit var btnToggleAvanzado: TextView
    private lateinit var llAvanzado: LinearLayout
    private lateinit var btnCambiar: TextView
    private lateinit var btnCerrar: TextView
    private lateinit var btnMarcarTodas: TextView
    private lateinit var btnDesmarcarTodas: TextView

    // Estado
    private var paquetes: List<ImportPaqueteSat> = emptyList()
    private var archivoLabel: String = ""
    /**
     * Filled later by the coroutine in onCreate. Until then, renderLista shows default category
     * names from the empty map.
     */
    private var categoriasOverrides: Map<Categoria, String> = emptyMap()
    /**
     * Only poblarPreview rebuilds this list and duplicados, in one loop, so both stay the same
     * size as paquetes. renderLista and marcarTodas index all three by position.
     */
    private val seleccionados = mutableListOf<Boolean>()   // paralelo a `paquetes`
    private val duplicados = mutableListOf<Boolean>()      // paralelo a `paquetes` (por sat_authorization)

    // ── Pickers ───────────────────────────────────────────────────────────
    private val pickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) cargarArchivoJson(uri)
        }

    /**
     * Both launchers are registered as property initializers so they exist before the activity
     * starts. An empty result means the user cancelled, and the current preview is left as it was.
     */
    private val pickerXmlLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            cargarXmls(uris)
        }

    // ── Lifecycle ─────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_importar_facturas)

        // Views must be bound before setupBotones and mostrarEstadoVacio touch them. Otherwise the
        // lateinit fields would throw.
        bindViews()
        setupBotones()
        mostrarEstadoVacio()

        // Nombres personalizados de categorías para mostrarlos en la lista
        lifecycleScope.launch {
            // first() takes only the current value of the overrides flow, so renaming a category
            // while this screen is open is not reflected.
            categoriasOverrides = PerfilRepository.getInstance(applicationContext)
                .categoriasOverrides.first()
        }
    }

    private fun bindViews() {
        llVacio              = findViewById(R.id.llImportVacio)
        llPreview            = findViewById(R.id.llImportPreview)
        tvInfo               = findViewById(R.id.tvImportInfo)
        llLista              = findViewById(R.id.llImportLista)
        tvSeleccionados      = findViewById(R.id.tvImportSeleccionados)
        btnConfirmar         = findViewById(R.id.btnImportConfirmar)
        btnSeleccionar       = findViewById(R.id.btnImportSeleccionar)
        btnSeleccionarXml    = findViewById(R.id.btnImportSeleccionarXml)
        btnToggleAvanzado    = findViewById(R.id.btnImportToggleAvanzado)
        llAvanzado           = findViewById(R.id.llImportAvanzado)
        btnCambiar           = findViewById(R.id.btnImportCambiar)
        btnCerrar            = findViewById(R.id.btnImportCerrar)
        btnMarcarTodas       = findViewById(R.id.btnImportMarcarTodas)
        btnDesmarcarTodas    = findViewById(R.id.btnImportDesmarcarTodas)
    }

    private fun setupBotones() {
        btnCerrar.setOnClickListener { finish() }

        btnSeleccionarXml.setOnClickListener { lanzarPickerXml() }
        btnSeleccionar.setOnClickListener { lanzarPickerJson() }

        btnToggleAvanzado.setOnClickListener { toggleAvanzado() }
        // Reopens the picker of the current mode. A successful new load replaces the whole preview
        // and resets every selection.
        btnCambiar.setOnClickListener {
            when (modoActual) {
                Modo.XML  -> lanzarPickerXml()
                Modo.JSON -> lanzarPickerJson()
            }
        }

        btnMarcarTodas.setOnClickListener { marcarTodas(true) }
        btnDesmarcarTodas.setOnClickListener { marcarTodas(false) }
        btnConfirmar.setOnClickListener { confirmarImport() }
    }

    // ── Abrir pickers ────────────────────────────────────────────────────
    private fun lanzarPickerJson() {
        pickerLauncher.launch(arrayOf("application/json", "*/*"))
    }

    private fun lanzarPickerXml() {
        pickerXmlLauncher.launch(arrayOf("application/xml", "text/xml", "*/*"))
    }

    private fun toggleAvanzado() {
        // Anything other than VISIBLE counts as hidden, so the first tap always shows the advanced
        // section.
        val mostrar = llAvanzado.visibility != View.VISIBLE
        llAvanzado.visibility = if (mostrar) View.VISIBLE else View.GONE
        btnToggleAvanzado.setText(
            if (mostrar) R.string.import_ocultar_avanzado else R.string.import_mostrar_avanzado
        )
    }

    private fun mostrarEstadoVacio() {
        llVacio.visibility = View.VISIBLE
        llPreview.visibility = View.GONE
    }

    private fun mostrarEstadoPreview() {
        llVacio.visibility = View.GONE
        llPreview.visibility = View.VISIBLE
    }

    // ── Cargar desde JSON ────────────────────────────────────────────────
    private fun cargarArchivoJson(uri: Uri) {
        modoActual = Modo.JSON
        // The display name is resolved before the coroutine starts and falls back to
        // "archivo.json" if the query fails.
        archivoLabel = obtenerNombreArchivo(uri, "archivo.json")

        lifecycleScope.launch {
            val contenido = withContext(Dispatchers.IO) {
                leerTextoJson(this@ImportarFacturasActivity, uri)
            }
            // A null result (the file could not be opened or read) and an empty file both end in
            // the same read-error toast.
            if (contenido.isNullOrBlank()) {
                Toast.makeText(this@ImportarFacturasActivity, R.string.import_error_lectura, Toast.LENGTH_LONG).show()
                return@launch
            }

            // The probe reads only the version fields. Malformed JSON gives a null probe. For
            // example, version 2 continues to the full decode, a file with only schemaVersion gets
            // the deprecated-v1 message, and a file with neither gets the unknown-version message.
            val probe = runCatching { jsonParser.decodeFromString<ImportVersionProbe>(contenido) }.getOrNull()
            if (probe?.version != 2) {
                val msgError = if (probe?.schemaVersion != null) {
                    R.string.import_json_v1_deprecado
                } else {
                    R.string.import_json_version_desconocida
                }
                Toast.makeText(this@ImportarFacturasActivity, msgError, Toast.LENGTH_LONG).show()
                return@launch
            }

            // A file can pass the probe and still fail here if the rest of its structure does not
            // match ImportWrapperV2. That case shows the parse-error toast.
            val v2 = runCatching { jsonParser.decodeFromString<ImportWrapperV2>(contenido) }.getOrNull()
            if (v2 == null) {
                Toast.makeText(this@ImportarFacturasActivity, R.string.import_error_parseo, Toast.LENGTH_LONG).show()
                return@launch
            }

            // This runs on the main coroutine, and poblarPreview moves its own database read to
            // IO.
            poblarPreview(v2.facturas.map { it.aPaqueteSat() })
        }
    }

    // ── Cargar desde XML ────────────────────────────────────────────────
    private fun cargarXmls(uris: List<Uri>) {
        modoActual = Modo.XML
        // A single file shows its display name. For example, three selected files show "3 XMLs".
        archivoLabel = if (uris.size == 1) {
            obtenerNombreArchivo(uris[0], "archivo.xml")
        } else {
            "${uris.size} XMLs"
        }

        lifecycleScope.launch {
            // This local list shadows the field. The field paquetes changes only inside
            // poblarPreview.
            val paquetes = mutableListOf<ImportPaqueteSat>()
            var fallidos = 0

            // Each URI is read and parsed in turn, and a bad file is counted instead of stopping
            // the loop. Both the list and the counter are only read after withContext returns.
            withContext(Dispatchers.IO) {
                for (uri in uris) {
                    // A null stream leaves texto null, which the next check counts as a failure.
                    val texto = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    if (texto.isNullOrBlank()) {
                        fallidos++
                        continue
                    }
                    val fel = parsearXmlFel(texto)
                    if (fel == null) {
                        fallidos++
                    } else {
                        paquetes.add(xmlAPaquete(fel))
                    }
                }
            }

            // When every file failed, the toast appears and the previous preview stays on screen.
            if (paquetes.isEmpty()) {
                Toast.makeText(
                    this@ImportarFacturasActivity,
                    getString(R.string.import_xml_error_total),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            // For example, five files with two unreadable ones show a partial notice for 3 loaded
            // and 2 failed, and the preview still opens with the 3.
            if (fallidos > 0) {
                Toast.makeText(
                    this@ImportarFacturasActivity,
                    getString(R.string.import_xml_parcial, paquetes.size, fallidos),
                    Toast.LENGTH_LONG
                ).show()
            }

            poblarPreview(paquetes)
        }
    }

    /** Convierte un [FelXmlParseado] en un [ImportPaqueteSat] listo para importar. */
    private fun xmlAPaquete(
        xml: FelXmlParseado
    ): ImportPaqueteSat {
        // Only the NCRE DTE type, compared without case, becomes INGRESO. Every other type is
        // stored as GASTO, and the amount is granTotal in both cases.
        val tipo = if (xml.tipoDte.equals("NCRE", ignoreCase = true)) Gasto.Tipo.INGRESO else Gasto.Tipo.GASTO
        val categoria = CategorizadorHeuristico.categorizar(xml)
        val nota = NotaBuilder.construir(xml.items.map { it.descripcion })
        // Nombre comercial si viene informado; si no, el nombre del emisor
        val marcaResuelta = xml.nombreComercialEmisor?.takeIf { it.isNotBlank() } ?: xml.nombreEmisor
        // One UUID serves as the expense id and as gastoId for the detail and every item, which
        // links the three records before they are inserted.
        val facturaId = UUID.randomUUID().toString()

        // fecha and fechaEmisionFactura both take the emission timestamp, and the payment method
        // is fixed to "Efectivo". An empty note becomes null.
        val gasto = Gasto(
            monto = xml.granTotal,
            tipo = tipo,
            fecha = xml.fechaHoraEmision,
            categoria = categoria,
            nota = nota.takeIf { it.isNotEmpty() },
            metodoPago = "Efectivo",
            id = facturaId,
            estadoFactura = EstadoFactura.CON_FACTURA,
            numeroAutorizacionSat = xml.numeroAutorizacionUuid,
            fechaEmisionFactura = xml.fechaHoraEmision,
            fechaImportacion = Date(),
            empresa = marcaResuelta
        )

        val detalle = FacturaSatDetalleEntity(
            id = UUID.randomUUID().toString(),
            gastoId = facturaId,
            nitEmisor = xml.nitEmisor,
            nombreEmisor = xml.nombreEmisor,
            nombreComercialEmisor = xml.nombreComercialEmisor,
            afiliacionIvaEmisor = xml.afiliacionIvaEmisor,
            codigoEstablecimientoEmisor = xml.codigoEstablecimientoEmisor,
            correoEmisor = xml.correoEmisor,
            direccionEmisor = xml.direccionEmisor,
            codigoPostalEmisor = xml.codigoPostalEmisor,
            municipioEmisor = xml.municipioEmisor,
            departamentoEmisor = xml.departamentoEmisor,
            paisEmisor = xml.paisEmisor,
            nitReceptor = xml.nitReceptor,
            nombreReceptor = xml.nombreReceptor,
            direccionReceptor = xml.direccionReceptor,
            codigoPostalReceptor = xml.codigoPostalReceptor,
            municipioReceptor = xml.municipioReceptor,
            departamentoReceptor = xml.departamentoReceptor,
            paisReceptor = xml.paisReceptor,
            codigoMoneda = xml.codigoMoneda,
            tipoDte = xml.tipoDte,
            totalIva = xml.totalIva,
            granTotal = xml.granTotal,
            nitCertificador = xml.nitCertificador,
            nombreCertificador = xml.nombreCertificador,
            numeroAutorizacionUuid = xml.numeroAutorizacionUuid,
            numeroAutorizacionSerie = xml.numeroAutorizacionSerie,
            numeroAutorizacionNumero = xml.numeroAutorizacionNumero,
            fechaHoraCertificacion = xml.fechaHoraCertificacion,
            fechaHoraEmision = xml.fechaHoraEmision
        )

        // Each line item gets its own new UUID. Its line number and amounts are copied from the
        // XML unchanged.
        val items = xml.items.map { item ->
            FacturaSatItemEntity(
                id = UUID.randomUUID().toString(),
                gastoId = facturaId,
                numeroLinea = item.numeroLinea,
                bienOServicio = item.bienOServicio,
                cantidad = item.cantidad,
                unidadMedida = item.unidadMedida,
                descripcion = item.descripcion,
                precioUnitario = item.precioUnitario,
                precio = item.precio,
                descuento = item.descuento,
                total = item.total,
                ivaMontoGravable = item.ivaMontoGravable,
                ivaMontoImpuesto = item.ivaMontoImpuesto
            )
        }

        return ImportPaqueteSat(gasto, detalle, items)
    }

    // ── Renderizar lista + duplicados ────────────────────────────────────
    private suspend fun poblarPreview(nuevos: List<ImportPaqueteSat>) {
        // The stored authorization numbers are read on IO and turned into a set, so checking each
        // package is a plain membership test.
        val existentes = withContext(Dispatchers.IO) {
            AppDatabase.getInstance(applicationContext).gastoDao()
                .numerosSatExistentes()
                .toSet()
        }
        paquetes = nuevos
        seleccionados.clear()
        duplicados.clear()
        for (p in nuevos) {
            // A package without an authorization number is never marked as a duplicate. For
            // example, with stored {A} and packages A, B and null, duplicados becomes [true,
            // false, false] and seleccionados becomes [false, true, true].
            val esDup = p.gasto.numeroAutorizacionSat != null &&
                p.gasto.numeroAutorizacionSat in existentes
            duplicados.add(esDup)
            seleccionados.add(!esDup)
        }
        // The state lists are complete before any view reads them. The info line, the rows and the
        // counters all depend on them.
        mostrarEstadoPreview()
        actualizarInfoArchivo()
        renderLista()
        actualizarContadores()
    }

    private fun actualizarInfoArchivo() {
        val total = paquetes.size
        // With zero packages the info text is left as it was.
        if (total == 0) return
        val nombre = archivoLabel.ifEmpty { "archivo" }
        val numDup = duplicados.count { it }
        // Only the JSON messages include the file name. The XML messages show counts alone.
        val texto = when {
            modoActual == Modo.JSON && numDup > 0 ->
                getString(R.string.import_info_con_duplicados, nombre, total, numDup)
            modoActual == Modo.JSON ->
                getString(R.string.import_info_sin_duplicados, nombre, total)
            modoActual == Modo.XML && numDup > 0 ->
                getString(R.string.import_xml_info_con_duplicados, total, numDup)
            else ->
                getString(R.string.import_xml_info, total)
        }
        tvInfo.text = texto
    }

    private fun obtenerNombreArchivo(uri: Uri, fallback: String): String {
        // A failed query, a missing DISPLAY_NAME column or an empty cursor all lead to the
        // fallback name.
        return runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            }
        }.getOrNull() ?: fallback
    }

    private fun renderLista() {
        // Every call rebuilds all rows from the state lists. marcarTodas relies on this to refresh
        // the checkboxes.
        llLista.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val fmt = SimpleDateFormat("d MMM yyyy", Locale("es", "GT"))

        paquetes.forEachIndexed { index, paquete ->
            val item = inflater.inflate(R.layout.item_importar_factura, llLista, false)
            val cb = item.findViewById<CheckBox>(R.id.cbImportItem)
            cb.isChecked = seleccionados[index]

            // When empresa is null, the row shows the issuer name from the SAT detail.
            val empresa = paquete.gasto.empresa ?: paquete.detalle.nombreEmisor
            item.findViewById<TextView>(R.id.tvImportEmpresa).text = empresa

            val signo = if (paquete.gasto.tipo == Gasto.Tipo.INGRESO) "+" else "-"
            // For example, an INGRESO of 125.5 is shown as "+ Q 125.50", and a GASTO gets a "-"
            // sign.
            item.findViewById<TextView>(R.id.tvImportMonto).text = String.format("$signo Q %.2f", paquete.gasto.monto)

            val fechaStr = fmt.format(paquete.gasto.fecha)
            val catName = paquete.gasto.categoria.displayName(this, categoriasOverrides)
            item.findViewById<TextView>(R.id.tvImportFechaCat).text = "$fechaStr • $catName"

            item.findViewById<TextView>(R.id.tvImportBadgeDuplicado).visibility =
                if (duplicados[index]) View.VISIBLE else View.GONE

            // Tapping anywhere on the row flips the flag at this row's index, syncs its checkbox
            // and refreshes the counters.
            item.setOnClickListener {
                seleccionados[index] = !seleccionados[index]
                cb.isChecked = seleccionados[index]
                actualizarContadores()
            }

            llLista.addView(item)
        }
    }

    private fun marcarTodas(seleccionado: Boolean) {
        for (i in seleccionados.indices) {
            // "Select all" skips duplicates, while "deselect all" clears every row. For example,
            // duplicados [true, false] gives seleccionados [false, true]. A duplicate can still be
            // ticked by tapping its row.
            seleccionados[i] = if (seleccionado) !duplicados[i] else false
        }
        renderLista()
        actualizarContadores()
    }

    private fun actualizarContadores() {
        val total = paquetes.size
        if (total == 0) return
        val nSelec = seleccionados.count { it }
        tvSeleccionados.text = getString(R.string.import_contador_seleccion, nSelec, total)
        btnConfirmar.text = getString(R.string.import_btn_confirmar_con_n, nSelec)
        // The confirm button works only when at least one row is selected, and it is dimmed to
        // half opacity otherwise.
        btnConfirmar.isEnabled = nSelec > 0
        btnConfirmar.alpha = if (nSelec > 0) 1f else 0.5f
    }

    // ── Confirmar import ───────────────────────────────────────────────────
    private fun confirmarImport() {
        // The chosen indices are captured now. The button is disabled before the coroutine starts
        // so a second tap cannot launch another import.
        val indicesSel = seleccionados.indices.filter { seleccionados[it] }
        if (indicesSel.isEmpty()) {
            Toast.makeText(this, R.string.import_nada_seleccionado, Toast.LENGTH_SHORT).show()
            return
        }
        btnConfirmar.isEnabled = false
        btnConfirmar.text = getString(R.string.import_importando)

        lifecycleScope.launch {
            confirmarSeleccionados(indicesSel, this@ImportarFacturasActivity)
        }
    }

    /** Importa los paquetes elegidos, avisa cuántos entraron y cuántos eran duplicados, y cierra. */
    private suspend fun confirmarSeleccionados(indices: List<Int>, activity: ImportarFacturasActivity) {
        // The indices refer to the current paquetes, so the list must not be replaced before this
        // point.
        val elegidos = indices.map { paquetes[it] }
        val resultado = withContext(Dispatchers.IO) {
            // The repository reports how many packages were inserted and how many were skipped as
            // duplicates. That duplicate count comes from its own insert step, not from the
            // preview flags.
            GastoRepository.getInstance(activity.applicationContext).importarPaquetesSat(elegidos)
        }
        val msg = if (resultado.duplicados == 0) {
            activity.getString(R.string.import_resultado_limpio, resultado.insertados)
        } else {
            activity.getString(R.string.import_resultado_con_dup, resultado.insertados, resultado.duplicados)
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        // The screen closes after the summary toast, whatever the counts were.
        activity.finish()
    }
}

/** Lee el archivo como texto UTF-8; null si no se pudo abrir o leer. */
private fun leerTextoJson(context: Context, uri: Uri): String? = runCatching {
    // The file is decoded as UTF-8, and any exception while opening or reading becomes null.
    // cargarArchivoJson treats null as a read error.
    context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
}.getOrNull()

/** Parsea un XML FEL; null si no es un DTE válido. */
private fun parsearXmlFel(texto: String): FelXmlParseado? =
    runCatching { FelXmlParser.parse(texto.byteInputStream()) }.getOrNull()
