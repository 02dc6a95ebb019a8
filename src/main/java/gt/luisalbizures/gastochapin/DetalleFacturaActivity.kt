/*
 * Shows one recurring bill instance, received as a serialized Factura in the intent, and lets the
 * user pay, edit or delete it. onCreate first draws the parts that need only the intent snapshot:
 * the edit link, the info cards, the action buttons and the bottom navigation. A coroutine then
 * reads the currency from the profile and reloads the instance from RecurrentesRepository before
 * drawing the summary and the payment history. The history coroutine also fills contratoId, which
 * cancelling the whole commitment needs. Every action that changes data calls the repository
 * inside lifecycleScope and closes the screen once the call returns.
 */
package gt.luisalbizures.gastochapin

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.bottomnavigation.BottomNavigationView

import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Factura
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DetalleFacturaActivity : AppCompatActivity() {

    /**
     * Set from the intent in onCreate before any render runs. It is replaced by the reloaded copy
     * when the repository finds one, so the actions that run after that use the fresh values.
     */
    private lateinit var factura: Factura
    /**
     * Stays QUETZAL until the profile is read. The summary and history render only after that
     * read, so their amounts use the profile currency.
     */
    private var moneda: Moneda = Moneda.QUETZAL
    // ID del contrato al que pertenece esta instancia (recurrencia padre). El historial y
    // "Cancelar compromiso" operan por contrato, no por instancia individual.
    private var contratoId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_factura)

        // A missing extra or a value of another type gives null through the safe cast, and the
        // null branch below handles both.
        @Suppress("DEPRECATION")
        val f = intent.getSerializableExtra(Factura.EXTRA_KEY) as? Factura
        // Returning right after finish() keeps the lateinit factura from being read uninitialised
        // by the render calls.
        if (f == null) {
            Toast.makeText(this, "No se pudo cargar la recurrente", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        factura = f

        // The info cards are drawn here from the intent snapshot and are not redrawn after the
        // reload, so frequency and badge keep the snapshot values.
        renderHeader()
        renderInfoCards()
        setupBotones()
        setupBottomNavigation()

        lifecycleScope.launch {
            // first() takes a single profile value, so a currency change made while this screen is
            // open is not shown.
            moneda = PerfilRepository.getInstance(applicationContext).perfil.first().moneda
            // Recargar la factura desde el repositorio para tener datos frescos en vez del
            // snapshot del intent.
            val fresca = RecurrentesRepository.getInstance(applicationContext)
                .obtenerInstanciaComoFactura(factura.id)
            // When the repository returns null, the intent snapshot is kept.
            fresca?.let { factura = it }
            // Both calls run after moneda and factura are updated. Running them earlier would
            // format amounts with the default currency.
            renderResumen()
            renderHistorial()
        }
    }

    private fun renderHeader() {
        // The header link and the bottom edit button share the same editar() path.
        findViewById<TextView>(R.id.btnDfEditarHeader).setOnClickListener { editar() }
    }

    private fun renderResumen() {
        findViewById<ImageView>(R.id.ivDfIcono).setImageResource(factura.iconRes)
        // Builds the title as "nombre (empresa)", for example nombre "Agua" and empresa
        // "Municipal" give "Agua (Municipal)".
        findViewById<TextView>(R.id.tvDfNombre).text =
            buildString { append(factura.nombre); append(" ("); append(factura.empresa); append(')') }

        // Fecha de vencimiento de la factura: hoy más sus días para vencer.
        findViewById<TextView>(R.id.tvDfFecha).text = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, factura.diasParaVencer) }.time)

        findViewById<TextView>(R.id.tvDfMonto).apply {
            text = moneda.format(factura.monto)
            // URGENTE and PROXIMA share the red amount; only the subtitle below tells them apart,
            // with red versus orange.
            val color = when (factura.estado) {
                Factura.Estado.URGENTE, Factura.Estado.PROXIMA -> R.color.red_badge
                Factura.Estado.NORMAL -> R.color.text_primary
                Factura.Estado.PAGADA -> R.color.green_accent
            }
            setTextColor(ContextCompat.getColor(context, color))
        }

        // Subtítulo contextual
        findViewById<TextView>(R.id.tvDfEstadoVencimiento).apply {
            when (factura.estado) {
                Factura.Estado.URGENTE -> {
                    text = getString(R.string.vence_en, factura.diasParaVencer)
                    setTextColor(ContextCompat.getColor(context, R.color.red_badge))
                }
                Factura.Estado.PROXIMA -> {
                    text = getString(R.string.vence_en, factura.diasParaVencer)
                    setTextColor(ContextCompat.getColor(context, R.color.orange))
                }
                Factura.Estado.NORMAL -> {
                    text = getString(R.string.vence_en, factura.diasParaVencer)
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                }
                Factura.Estado.PAGADA -> {
                    // A paid instance without fechaPago passes an empty string into the format.
                    text = getString(R.string.pagada_el, factura.fechaPago ?: "")
                    setTextColor(ContextCompat.getColor(context, R.color.green_accent))
                }
            }
        }
    }

    private fun renderInfoCards() {
        findViewById<TextView>(R.id.tvDfFrecuencia).text = factura.frecuencia

        findViewById<TextView>(R.id.tvDfEstadoBadge).apply {
            when (factura.estado) {
                // All three unpaid states collapse into the single "pending" badge.
                Factura.Estado.URGENTE, Factura.Estado.PROXIMA, Factura.Estado.NORMAL -> {
                    setText(R.string.estado_pendiente)
                    setBackgroundResource(R.drawable.bg_estado_pendiente)
                }
                Factura.Estado.PAGADA -> {
                    setText(R.string.estado_pagada)
                    setBackgroundResource(R.drawable.bg_estado_pagada)
                }
            }
        }
    }

    private fun renderHistorial() {
        val container = findViewById<LinearLayout>(R.id.llDfHistorial)
        val inflater = LayoutInflater.from(this)
        // Same pattern and es-GT locale as the summary date, so month names come out in Spanish.
        val fmt = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT"))

        // Resuelve el contrato de esta instancia y mantiene el historial vivo: cada vez que el
        // Flow re-emite, la lista se reconstruye sin recargarla manualmente.
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED. On restart, the block runs
            // again from the contract lookup and subscribes to the history afresh.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val repo = RecurrentesRepository.getInstance(applicationContext)
                // With no contract for this instance the block ends early, contratoId stays empty
                // and no history is drawn.
                contratoId = repo.obtenerContratoIdDeInstancia(factura.id) ?: return@repeatOnLifecycle
                repo.observarHistorialDeContrato(contratoId).collect { historial ->
                    // Solo instancias realmente pagadas con fechaPago cuentan como "pagaron".
                    val pagadas = historial.filter { it.pagada && it.fechaPago != null }
                    // The container is cleared on every emission so rows from the previous list
                    // are not duplicated.
                    container.removeAllViews()
                    if (pagadas.isEmpty()) {
                        // This label is built in code rather than inflated from the row layout.
                        val empty = TextView(this@DetalleFacturaActivity).apply {
                            text = getString(R.string.historial_vacio)
                            setTextColor(ContextCompat.getColor(this@DetalleFacturaActivity, R.color.text_secondary))
                            textSize = 13f
                            setPadding(0, 12, 0, 12)
                        }
                        container.addView(empty)
                    } else {
                        for (ins in pagadas) {
                            val item = inflater.inflate(R.layout.item_historial_pago, container, false)
                            // Se muestra montoPagado (lo que efectivamente se cobró); sin
                            // montoPagado cae al monto de la instancia.
                            val fechaTxt = fmt.format(ins.fechaPago!!).replaceFirstChar { it.uppercase() }
                            // For example, montoPagado 120 with monto 150 shows 120; a null
                            // montoPagado shows 150.
                            val montoPago = ins.montoPagado ?: ins.monto
                            // Each row reads "date • amount • paid label", with the amount
                            // formatted in the profile currency.
                            item.findViewById<TextView>(R.id.tvHistorialTexto).text =
                                "$fechaTxt • ${moneda.format(montoPago)} • ${getString(R.string.estado_pagada_label)}"
                            container.addView(item)
                        }
                    }
                }
            }
        }
    }

    private fun setupBotones() {
        findViewById<TextView>(R.id.btnDfPagar).setOnClickListener { marcarComoPagada() }
        findViewById<TextView>(R.id.btnDfEditar).setOnClickListener { editar() }
        findViewById<TextView>(R.id.btnDfEliminar).setOnClickListener { confirmarEliminar() }
    }

    private fun marcarComoPagada() {
        lifecycleScope.launch {
            val repo = RecurrentesRepository.getInstance(applicationContext)
            // Pays the full factura.monto of the current copy, which is the reloaded one if the
            // reload has finished.
            repo.pagarInstancia(factura.id, factura.monto)
            Toast.makeText(
                this@DetalleFacturaActivity,
                getString(R.string.factura_marcada_pagada, factura.nombre),
                Toast.LENGTH_SHORT
            ).show()
            // finish() runs only after pagarInstancia returns, so the toast and close follow the
            // write.
            finish()
        }
    }

    private fun editar() {
        // Closing this screen means that going back from the editor does not show a detail built
        // from pre-edit data.
        startActivity(NuevaFacturaActivity.iniciarEdicion(this, factura.id))
        finish()
    }

    private fun confirmarEliminar() {
        // Paid instances get a single confirm-and-delete dialog. Pending ones can choose between
        // this month and the whole contract.
        if (factura.pagada) confirmarEliminarPagada() else confirmarEliminarPendiente()
    }

    // Instancia pendiente: borrar solo este mes o cancelar el compromiso completo.
    private fun confirmarEliminarPendiente() {
        val opciones = arrayOf("Borrar solo este mes", "Cancelar el compromiso completo")
        AlertDialog.Builder(this)
            .setTitle("¿Qué querés borrar?")
            .setItems(opciones) { _, which ->
                when (which) {
                    0 -> borrarSoloEsteMes()
                    1 -> cancelarCompromiso()
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    // Una instancia ya pagada no se borra en silencio: se pide confirmación y se borra solo ese
    // registro del historial.
    private fun confirmarEliminarPagada() {
        AlertDialog.Builder(this)
            .setTitle("¿Eliminar esta factura pagada?")
            .setMessage("Se borrará del historial de pagos. Esta acción no se puede deshacer.")
            .setPositiveButton(R.string.eliminar) { _, _ -> borrarSoloEsteMes() }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    // Borra únicamente esta instancia.
    private fun borrarSoloEsteMes() {
        lifecycleScope.launch {
            val repo = RecurrentesRepository.getInstance(applicationContext)
            // Removes only this instance's id. Other instances of the contract are left alone.
            repo.borrarInstancia(factura.id)
            Toast.makeText(
                this@DetalleFacturaActivity,
                getString(R.string.factura_eliminada, factura.nombre),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    // Cancela el contrato completo: se borran las instancias pendientes y se conservan las
    // pagadas históricas.
    private fun cancelarCompromiso() {
        // contratoId is filled by the history coroutine. Until then, or when the lookup found no
        // contract, the dialog is not offered and a loading toast is shown instead.
        if (contratoId.isEmpty()) {
            Toast.makeText(this, "Cargando datos…", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("¿Cancelar este compromiso?")
            .setMessage("Se borrarán las recurrentes pendientes. Las pagadas históricas se conservan.")
            .setPositiveButton(R.string.eliminar) { _, _ ->
                lifecycleScope.launch {
                    val repo = RecurrentesRepository.getInstance(applicationContext)
                    // Works on the contract id, not on the instance id, so it reaches every
                    // instance of the commitment.
                    repo.cancelarContrato(contratoId)
                    Toast.makeText(
                        this@DetalleFacturaActivity,
                        getString(R.string.factura_eliminada, factura.nombre),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Marks the facturas tab as the selected item for this screen.
        BottomNavHelper.setup(this, bottomNav, R.id.nav_facturas, false)
    }
}
