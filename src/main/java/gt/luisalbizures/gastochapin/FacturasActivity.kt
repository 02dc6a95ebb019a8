/*
 * Shows pending recurring payments, projected as Factura objects, as a summary card with a
 * proportional progress bar above a list of tappable rows. onCreate sets up navigation and the
 * FAB, then collects a combined flow of that list and the profile currency. Each emission stores
 * both values in the two fields and redraws the summary, then the list. Both render methods read
 * only those fields, so they must run after the fields are assigned. Tapping a row opens a detail
 * screen that receives the tapped Factura as an extra.
 */
package gt.luisalbizures.gastochapin

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Factura
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.ui.BottomNavHelper
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FacturasActivity : AppCompatActivity() {

    /**
     * Replaced as a whole on each emission; until the first emission nothing is rendered, so these
     * defaults are never drawn.
     */
    private var facturas: List<Factura> = emptyList()
    private var monedaActual: Moneda = Moneda.QUETZAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facturas)

        setupBottomNavigation()
        setupClickListeners()

        // Observa los recurrentes pendientes proyectados como Factura, junto con la
        // moneda del perfil, y vuelve a pintar la pantalla con cada cambio.
        val repo = RecurrentesRepository.getInstance(applicationContext)
        val perfilRepo = PerfilRepository.getInstance(applicationContext)
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarted on each return to
            // STARTED, so the screen is redrawn from the flows' current values after coming back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only after both flows have emitted at least once, then again
                // whenever either changes, pairing the latest list with the latest currency.
                repo.observarPendientesComoFacturas()
                    .combine(perfilRepo.perfil) { lista, perfil -> lista to perfil.moneda }
                    .collect { (lista, moneda) ->
                        facturas = lista
                        monedaActual = moneda
                        renderResumen()
                        renderLista()
                    }
            }
        }
    }

    /** Card resumen con conteo de pendientes del mes y barra de progreso real pagadas/total. */
    private fun renderResumen() {
        // Example: 5 facturas, 2 paid, 3 unpaid due in 4, 12 and 45 days gives total 5, pagadas 2
        // and pendientesMes 2.
        val total = facturas.size
        val pagadas = facturas.count { it.pagada }
        // Pendientes del mes: no pagadas que vencen dentro de 30 días.
        val pendientesMes = facturas.count { !it.pagada && it.diasParaVencer <= 30 }

        // The count chooses the plural form and is also passed as the format argument.
        findViewById<TextView>(R.id.tvFacturasPendientes).text =
            resources.getQuantityString(R.plurals.facturas_pendientes_mes, pendientesMes, pendientesMes)
        findViewById<TextView>(R.id.tvProgresoRatio).text = "$pagadas/$total"

        // Barra de progreso: ancho real = fracción pagadas/total del contenedor.
        val track = findViewById<FrameLayout>(R.id.flProgressTrack)
        val fill = findViewById<View>(R.id.vProgressFill)
        // Deferred until the track has been laid out; read synchronously in onCreate-time
        // emissions, width could still be 0 and the fill would stay empty.
        track.post {
            val anchoTotal = track.width
            // Multiplying before dividing keeps integer precision: width 300, 2 of 5 paid gives
            // 600 / 5 = 120 px, whereas 2 / 5 first would give 0. The total == 0 check avoids
            // dividing by zero on an empty list.
            val frac = if (total == 0) 0 else (anchoTotal * pagadas / total)
            val lp = fill.layoutParams
            lp.width = frac
            fill.layoutParams = lp
        }
    }

    /**
     * Inyecta una fila por factura en el contenedor llFacturas, vaciándolo antes.
     */
    private fun renderLista() {
        val contenedor = findViewById<LinearLayout>(R.id.llFacturas)
        // Every emission rebuilds the list from scratch; without clearing, rows would pile up on
        // each redraw.
        contenedor.removeAllViews()
        val inflater = LayoutInflater.from(this)

        // Each row is inflated with attachToRoot false so it gets the container's layout params
        // but is added explicitly at the end of the loop.
        facturas.forEach { f ->
            val row = inflater.inflate(R.layout.item_factura_lista, contenedor, false)

            // Barra izquierda coloreada según estado.
            row.findViewById<View>(R.id.vFacturaBarra)
                .setBackgroundResource(
                    when (f.estado) {
                        // As an expression over the enum this when must cover every Estado, so a
                        // new state will not compile until it has a bar, a status text and a radio
                        // icon.
                        Factura.Estado.URGENTE -> R.drawable.bg_barra_urgente
                        Factura.Estado.PROXIMA -> R.drawable.bg_barra_proxima
                        Factura.Estado.NORMAL  -> R.drawable.bg_barra_normal
                        Factura.Estado.PAGADA  -> R.drawable.bg_barra_pagada
                    }
                )

            // Icono circular.
            row.findViewById<ImageView>(R.id.ivFacturaBg).setImageResource(f.bgIconRes)
            row.findViewById<ImageView>(R.id.ivFacturaIcon).setImageResource(f.iconRes)

            // Nombre, empresa y frecuencia.
            row.findViewById<TextView>(R.id.tvFacturaNombre).text = f.nombre
            row.findViewById<TextView>(R.id.tvFacturaEmpresa).text = f.empresa
            row.findViewById<TextView>(R.id.tvFacturaFrecuencia).text = f.frecuencia

            // Estado: texto + color según estado de la factura.
            val tvEstado = row.findViewById<TextView>(R.id.tvFacturaEstado)
            when (f.estado) {
                Factura.Estado.URGENTE -> {
                    tvEstado.text = getString(R.string.vence_en, f.diasParaVencer)
                    tvEstado.setTextColor(ContextCompat.getColor(this, R.color.red_badge))
                }
                Factura.Estado.PROXIMA -> {
                    tvEstado.text = getString(R.string.vence_en, f.diasParaVencer)
                    tvEstado.setTextColor(ContextCompat.getColor(this, R.color.orange))
                }
                Factura.Estado.NORMAL -> {
                    tvEstado.text = getString(R.string.vence_en, f.diasParaVencer)
                    tvEstado.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
                }
                Factura.Estado.PAGADA -> {
                    // A paid entry with no payment date still formats, with an empty string in
                    // place of the date.
                    tvEstado.text = getString(R.string.pagada_el, f.fechaPago ?: "")
                    tvEstado.setTextColor(ContextCompat.getColor(this, R.color.green_accent))
                }
            }

            // Monto: tachado y en verde si pagada; con el color de texto principal si pendiente.
            val tvMonto = row.findViewById<TextView>(R.id.tvFacturaMonto)
            tvMonto.text = monedaActual.format(f.monto)
            // Both branches set the strike-through flag and colour explicitly, so a row's look
            // depends only on its own pagada value.
            if (f.pagada) {
                tvMonto.paintFlags = tvMonto.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                tvMonto.setTextColor(ContextCompat.getColor(this, R.color.green_accent))
            } else {
                tvMonto.paintFlags = tvMonto.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                tvMonto.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
            }

            // Radio/check según estado.
            row.findViewById<ImageView>(R.id.ivFacturaRadio)
                .setImageResource(
                    when (f.estado) {
                        Factura.Estado.URGENTE -> R.drawable.bg_radio_urgente
                        Factura.Estado.PROXIMA -> R.drawable.bg_radio_proxima
                        Factura.Estado.NORMAL  -> R.drawable.bg_radio_normal
                        Factura.Estado.PAGADA  -> R.drawable.ic_check_circle
                    }
                )

            // Card de fila muted cuando está pagada.
            if (f.pagada) {
                row.findViewById<LinearLayout>(R.id.llFacturaRow)
                    .setBackgroundResource(R.drawable.bg_factura_card_pagada)
            }

            // Toque → detalle, pasando la factura proyectada.
            row.findViewById<View>(R.id.llFacturaRow).setOnClickListener {
                // The lambda captures this iteration's f, so each row opens its own entry;
                // putExtra accepts it only because Factura is Parcelable or Serializable.
                startActivity(
                    Intent(this, DetalleFacturaActivity::class.java)
                        .putExtra(Factura.EXTRA_KEY, f)
                )
            }

            contenedor.addView(row)
        }
    }

    private fun setupBottomNavigation() {
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // nav_facturas marks this screen's item in the shared bottom navigation.
        BottomNavHelper.setup(this, nav, R.id.nav_facturas)
    }

    private fun setupClickListeners() {
        // FAB → pantalla "Nueva Factura". Navegación pura (no muta nada).
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // No result is awaited here; this screen shows changes only through the observed flow.
            startActivity(Intent(this, NuevaFacturaActivity::class.java))
        }
    }
}
