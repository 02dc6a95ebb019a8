/*
 * Shows one expense or income record passed in the launching Intent, and lets the user edit it,
 * delete it, detach it from a budget month or change its SAT invoice state. onCreate draws every
 * section straight from the Intent's Gasto. A coroutine then reads the profile once to fill in
 * currency, greeting and type-specific labels, and redraws category text when overrides exist. The
 * `gasto` field is the shared state: each in-place change builds a copy, saves it through
 * GastoRepository, then replaces the field and redraws only the section it affects. Invoice
 * changes arrive through FacturaEstadoBottomSheet's callback and go into actualizarEstadoFactura.
 */
package gt.luisalbizures.gastochapin

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView

import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.displayName
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DetalleGastoActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any render method runs. Reading it earlier throws
     * UninitializedPropertyAccessException. It is replaced only after a repository update returns,
     * so renders reflect the saved record.
     */
    lateinit var gasto: Gasto
    /**
     * Stays QUETZAL until the profile coroutine sets it; the amount is drawn only after that, so
     * it never appears in this default.
     */
    private var moneda: Moneda = Moneda.QUETZAL
    /**
     * Empty on the first render, so displayName gets no overrides until the profile coroutine
     * loads them.
     */
    private var categoriasOverrides: Map<Categoria, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_gasto)

        // The safe cast turns a missing extra or one of another type into null. finish() does not
        // stop onCreate, so the return is what keeps the render calls from touching an unassigned
        // gasto.
        gasto = intent.getSerializableExtra(Gasto.EXTRA_KEY) as? Gasto ?: run {
            Toast.makeText(this, "No se pudo cargar el gasto", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // Render inmediato con datos básicos del gasto recibido.
        renderHeader()
        // Date and amount are not drawn here; they stay as the layout left them until the profile
        // coroutine calls renderFechaYMonto.
        renderCategoria()
        renderNota()
        renderFoto()
        renderInfoAdicional()
        renderFactura()
        setupBotones()
        setupBottomNavigation()

        // Cargar el perfil para personalizar textos. Con la moneda y el
        // nombre del usuario, actualizamos:
        //   - Título de pantalla y saludo personal
        //   - Monto con la moneda correcta
        //   - Etiquetas de los botones Eliminar y Editar según el tipo
        lifecycleScope.launch {
            val repository = PerfilRepository.getInstance(applicationContext)
            // first() takes one emission and stops collecting, so later profile changes do not
            // reach this screen while it is open.
            val perfil = repository.perfil.first()
            moneda = perfil.moneda
            adaptarTextosSegunTipo(perfil.nombre)
            renderFechaYMonto() // render con la moneda del perfil

            // Cargar overrides de categorías personalizadas y re-renderizar.
            // Si tenemos overrides, los nombres de categorías se actualizan.
            categoriasOverrides = repository.categoriasOverrides.first()
            // The first render already used an empty map, so redrawing is only needed when
            // overrides exist.
            if (categoriasOverrides.isNotEmpty()) {
                renderCategoria()
                renderInfoAdicional()
            }
        }
    }

    /**
     * Ajusta el título, saludo y etiquetas de botones según el tipo de
     * transacción (gasto o ingreso). Se llama cuando el perfil está listo,
     * así podemos saludar al usuario por su primer nombre.
     */
    private fun adaptarTextosSegunTipo(nombreUsuario: String) {
        val esIngreso = gasto.tipo == Gasto.Tipo.INGRESO
        // For "  Ana María López " trimming and splitting on single spaces gives "Ana". A blank
        // name splits to one empty element, so the greeting gets "".
        val primerNombre = nombreUsuario.trim().split(' ').firstOrNull().orEmpty()

        findViewById<TextView>(R.id.tvDetalleTitulo)
            .setText(if (esIngreso) R.string.detalle_titulo_ingreso else R.string.detalle_titulo)

        findViewById<TextView>(R.id.tvDetalleSaludo).text = getString(
            if (esIngreso) R.string.detalle_saludo_ingreso else R.string.detalle_saludo,
            primerNombre,
        )

        findViewById<TextView>(R.id.btnEliminar)
            .setText(if (esIngreso) R.string.eliminar_ingreso else R.string.eliminar_gasto)

        val etiquetaEditar = findViewById<TextView>(R.id.btnEditar)
        etiquetaEditar.setText(if (esIngreso) R.string.editar_ingreso else R.string.editar_gasto)
    }

    private fun renderFoto() {
        val container = findViewById<LinearLayout>(R.id.llDetalleFotoContainer)
        val imageView = findViewById<ImageView>(R.id.ivDetalleFoto)
        val fotoPath = gasto.fotoPath

        // A stale path whose file was deleted hides the card instead of showing an empty image.
        if (fotoPath != null && File(fotoPath).exists()) {
            container.visibility = View.VISIBLE
            imageView.setImageURI(Uri.fromFile(File(fotoPath)))
            // Tap para abrir el visor de la foto.
            imageView.setOnClickListener {
                // fotoPath is a local already checked for null, so the listener passes a non-null
                // path.
                startActivity(VisorFotoActivity.iniciar(this, fotoPath))
            }
        } else {
            container.visibility = View.GONE
        }
    }

    private fun renderHeader() {
        // The header button and the bottom Editar button both go through editar().
        findViewById<TextView>(R.id.btnEditarHeader).setOnClickListener { editar() }
    }

    private fun renderFechaYMonto() {
        // Formatters are built on each call; the es-GT locale gives Spanish month names. The
        // pattern yields day, the literal "de", full month, year, then a bullet and 24-hour time.
        val fmtFecha = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
        val fmtHora  = SimpleDateFormat("HH:mm", Locale("es", "GT"))
        findViewById<TextView>(R.id.tvDetalleFecha).text =
            "${fmtFecha.format(gasto.fecha)} • ${fmtHora.format(gasto.fecha)}"

        // Prefijo +/- según tipo, con la moneda del usuario.
        val simbolo = if (gasto.tipo == Gasto.Tipo.INGRESO) "+" else "-"
        findViewById<TextView>(R.id.tvDetalleMonto).apply {
            text = "$simbolo ${moneda.format(gasto.monto)}"
            setTextColor(ContextCompat.getColor(this@DetalleGastoActivity,
                if (gasto.tipo == Gasto.Tipo.INGRESO) R.color.green_accent else R.color.red_badge
            ))
        }
    }

    private fun renderCategoria() {
        // Also called again from the profile coroutine, so it must keep working when run a second
        // time on the same views.
        findViewById<ImageView>(R.id.ivDetalleCatBg).setImageResource(gasto.categoria.bgRes)
        findViewById<ImageView>(R.id.ivDetalleCatIcon).setImageResource(gasto.categoria.iconRes)
        findViewById<TextView>(R.id.tvDetalleCategoria).text =
            gasto.categoria.displayName(this, categoriasOverrides)
    }

    private fun renderNota() {
        val nota = gasto.nota
        val card = findViewById<LinearLayout>(R.id.llDetalleNota)
        val tv   = findViewById<TextView>(R.id.tvDetalleNota)
        // Null, empty and whitespace-only notes all hide the card.
        if (nota.isNullOrBlank()) {
            card.visibility = View.GONE
        } else {
            card.visibility = View.VISIBLE
            tv.text = nota
        }
    }

    private fun renderInfoAdicional() {
        // Tipo badge: GASTO o INGRESO, con su drawable por tipo.
        val tvTipo = findViewById<TextView>(R.id.tvDetalleTipoBadge)
        // Any tipo other than GASTO gets the income text and badge.
        val esGasto = gasto.tipo == Gasto.Tipo.GASTO
        tvTipo.setText(if (esGasto) R.string.gasto else R.string.ingreso)
        tvTipo.setBackgroundResource(
            if (esGasto) R.drawable.bg_tipo_gasto_badge else R.drawable.bg_tipo_ingreso_badge
        )

        // Same override-aware name as the header, so both labels change together when overrides
        // load.
        findViewById<TextView>(R.id.tvDetalleCatTexto).text = gasto.categoria.displayName(this, categoriasOverrides)
        findViewById<TextView>(R.id.tvDetalleMetodoPago).text = gasto.metodoPago

        // Re-run from here whenever this section is redrawn, so the budget card follows the
        // current gasto.
        renderPresupuesto()
    }

    /**
     * Muestra la card de "aplica al mes de X" solo si el gasto tiene
     * fechaPresupuesto. Tap en quitar → pide confirmación con AlertDialog
     * y vuelve al mes original si confirma.
     */
    private fun renderPresupuesto() {
        val card  = findViewById<LinearLayout>(R.id.llDetallePresupuesto)
        val tvMes = findViewById<TextView>(R.id.tvDetallePresupuestoTexto)
        val btnQuitar = findViewById<TextView>(R.id.tvDetalleQuitarPresupuesto)

        val aplica = gasto.fechaPresupuesto
        // Returning early leaves the remove button without a new listener; the card is hidden so
        // it can't be tapped.
        if (aplica == null) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE

        val formatoMes = SimpleDateFormat("MMMM yyyy", Locale("es", "GT"))
        // The formatter gives lowercase Spanish month names, so a month such as "marzo" becomes
        // "Marzo".
        val mes = formatoMes.format(aplica).replaceFirstChar { it.uppercase() }
        tvMes.text = getString(R.string.aplica_al_mes_de, mes)

        btnQuitar.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.quitar_aplica_mes)
                .setMessage("¿Volver el gasto a su mes original?")
                .setPositiveButton(R.string.quitar_aplica_mes) { _, _ -> quitarPresupuesto() }
                .setNegativeButton(R.string.cancelar, null)
                .show()
        }
    }

    private fun quitarPresupuesto() {
        // copy leaves the current field untouched until the update has been saved.
        val actualizado = gasto.copy(fechaPresupuesto = null)
        lifecycleScope.launch {
            // The assignment and redraw run only after actualizar returns, so the card never shows
            // a state that was not saved.
            GastoRepository.getInstance(applicationContext).actualizar(actualizado)
            gasto = actualizado
            renderPresupuesto()
            Toast.makeText(this@DetalleGastoActivity, R.string.listo, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renderiza la card correcta según el estado de factura SAT del gasto:
     *   - SIN_FACTURA  → card sin factura con botón para agregar
     *   - PENDIENTE    → card de factura pendiente con botones completar / quitar
     *   - CON_FACTURA  → card con factura, sus datos y botones editar / quitar
     *
     * Para ingresos no se renderizan facturas.
     */
    private fun renderFactura() {
        val cardSin       = findViewById<LinearLayout>(R.id.cardFacturaSin)
        val cardPendiente = findViewById<LinearLayout>(R.id.cardFacturaPendiente)
        val cardCon       = findViewById<LinearLayout>(R.id.cardFacturaCon)

        // Ingresos no usan este bloque.
        if (gasto.tipo == Gasto.Tipo.INGRESO) {
            cardSin.visibility = View.GONE
            cardPendiente.visibility = View.GONE
            cardCon.visibility = View.GONE
            return
        }

        // Each branch makes exactly one card visible and rebinds that card's buttons, so redrawing
        // after a state change leaves no stale card showing.
        when (gasto.estadoFactura) {
            EstadoFactura.SIN_FACTURA -> {
                cardSin.visibility = View.VISIBLE
                cardPendiente.visibility = View.GONE
                cardCon.visibility = View.GONE
                findViewById<TextView>(R.id.btnFacturaSinAgregar).setOnClickListener {
                    abrirBottomSheet(FacturaEstadoBottomSheet.Modo.SELECTOR)
                }
            }
            EstadoFactura.PENDIENTE -> {
                cardSin.visibility = View.GONE
                cardPendiente.visibility = View.VISIBLE
                cardCon.visibility = View.GONE
                findViewById<TextView>(R.id.btnFacturaPendienteCompletar).setOnClickListener {
                    abrirBottomSheet(FacturaEstadoBottomSheet.Modo.FORMULARIO)
                }
                findViewById<TextView>(R.id.btnFacturaPendienteQuitar).setOnClickListener {
                    confirmarQuitarFactura()
                }
            }
            EstadoFactura.CON_FACTURA -> {
                cardSin.visibility = View.GONE
                cardPendiente.visibility = View.GONE
                cardCon.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFacturaConEmpresa).text =
                    gasto.empresa.orEmpty()
                findViewById<TextView>(R.id.tvFacturaConNumeroSat).text =
                    gasto.numeroAutorizacionSat ?:
                        getString(R.string.detalle_factura_con_sin_numero)
                val fmt = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
                findViewById<TextView>(R.id.tvFacturaConFecha).text =
                    gasto.fechaEmisionFactura?.let { fmt.format(it) }
                        ?: fmt.format(gasto.fecha)
                findViewById<TextView>(R.id.btnFacturaConEditar).setOnClickListener {
                    abrirBottomSheet(
                        FacturaEstadoBottomSheet.Modo.FORMULARIO,
                        datosIniciales = true,
                    )
                }
                findViewById<TextView>(R.id.btnFacturaConQuitar).setOnClickListener {
                    confirmarQuitarFactura()
                }
            }
        }
    }

    /**
     * Abre el BottomSheet de cambio de estado. Si [datosIniciales] es true,
     * lo prepopula con los datos de factura SAT del gasto actual (caso "editar").
     *
     * Recibe el resultado por [FacturaEstadoBottomSheet.onEstadoSeleccionado] y actualiza la BD.
     */
    private fun abrirBottomSheet(
        modo: FacturaEstadoBottomSheet.Modo,
        datosIniciales: Boolean = false,
    ) {
        val sheet = FacturaEstadoBottomSheet()
        if (datosIniciales) {
            sheet.configurar(
                modo,
                gasto.empresa,
                gasto.numeroAutorizacionSat,
                gasto.fechaEmisionFactura,
            )
        } else {
            // Without datosIniciales the sheet receives only the mode.
            sheet.configurar(modo)
        }
        // The sheet hands back the final state and the three SAT values, which replace all four
        // fields on the record together.
        sheet.onEstadoSeleccionado = { estadoFinal, emp, noAuth, fechaEmision ->
            actualizarEstadoFactura(estadoFinal, emp, noAuth, fechaEmision)
        }
        sheet.show(supportFragmentManager, FacturaEstadoBottomSheet.TAG)
    }

    /**
     * Persiste el nuevo estado de factura y sus datos SAT en la BD y
     * actualiza la UI.
     */
    private fun actualizarEstadoFactura(
        nuevoEstado: EstadoFactura,
        empresa: String?,
        numeroAutorizacionSat: String?,
        fechaEmisionSat: Date?,
    ) {
        // Captured before the copy and assignment so the message can tell an edit of an existing
        // invoice from a new one.
        val estadoPrevio = gasto.estadoFactura
        val actualizado = gasto.copy(
            estadoFactura = nuevoEstado,
            empresa = empresa,
            numeroAutorizacionSat = numeroAutorizacionSat,
            fechaEmisionFactura = fechaEmisionSat,
        )
        lifecycleScope.launch {
            GastoRepository.getInstance(applicationContext).actualizar(actualizado)
            gasto = actualizado
            renderFactura()
            // Traced cases: CON_FACTURA to CON_FACTURA gives "actualizada"; SIN_FACTURA or
            // PENDIENTE to CON_FACTURA gives "agregada"; any to PENDIENTE gives "pendiente
            // marcada"; anything else, such as SIN_FACTURA, gives "quitada".
            val mensaje = when {
                nuevoEstado == EstadoFactura.CON_FACTURA && estadoPrevio == EstadoFactura.CON_FACTURA ->
                    getString(R.string.factura_actualizada_toast)
                nuevoEstado == EstadoFactura.CON_FACTURA ->
                    getString(R.string.factura_agregada_toast)
                nuevoEstado == EstadoFactura.PENDIENTE ->
                    getString(R.string.factura_pendiente_marcada_toast)
                else ->
                    getString(R.string.factura_quitada_toast)
            }
            Toast.makeText(this@DetalleGastoActivity, mensaje, Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmarQuitarFactura() {
        // Removal from either PENDIENTE or CON_FACTURA goes through this dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.quitar_factura_titulo)
            .setMessage(R.string.quitar_factura_mensaje)
            .setPositiveButton(R.string.quitar_factura_confirmar) { _, _ ->
                actualizarEstadoFactura(EstadoFactura.SIN_FACTURA, null, null, null)
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun setupBotones() {
        findViewById<TextView>(R.id.btnEliminar).setOnClickListener { confirmarEliminar() }
        findViewById<TextView>(R.id.btnEditar).setOnClickListener { editar() }
    }

    /**
     * Finishing right after the launch means the user does not come back to this screen still
     * holding the copy from before the edit.
     */
    private fun editar() {
        // Abre AgregarGastoActivity con el gasto en extra_gasto para
        // editarlo y cierra el detalle.
        val intent = Intent(this, AgregarGastoActivity::class.java)
            .putExtra(Gasto.EXTRA_KEY, gasto)
        startActivity(intent)
        finish()
    }

    private fun confirmarEliminar() {
        // Adapto el título, mensaje y toast al tipo del gasto.
        val esIngreso = gasto.tipo == Gasto.Tipo.INGRESO
        val tituloRes = if (esIngreso) R.string.eliminar_ingreso_titulo else R.string.eliminar_gasto_titulo
        val mensajeRes = if (esIngreso) R.string.eliminar_ingreso_mensaje else R.string.eliminar_gasto_mensaje
        val toastRes = if (esIngreso) R.string.eliminar_ingreso_toast else R.string.eliminar_gasto_toast

        // Title, message and toast resources are chosen before the dialog is built, so the
        // confirmation matches the record's type.
        AlertDialog.Builder(this)
            .setTitle(tituloRes)
            .setMessage(mensajeRes)
            .setPositiveButton(R.string.eliminar) { _, _ ->
                lifecycleScope.launch {
                    // The toast and finish() run only after eliminar returns, so the screen closes
                    // only once the delete has completed.
                    GastoRepository.getInstance(applicationContext).eliminar(gasto)
                    Toast.makeText(this@DetalleGastoActivity, getString(toastRes), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun setupBottomNavigation() {
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Marks nav_gastos as the selected tab for this screen.
        BottomNavHelper.setup(this, nav, R.id.nav_gastos, false)
    }
}
