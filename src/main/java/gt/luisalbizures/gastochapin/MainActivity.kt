/*
 * Home screen of the app. On creation it blocks once to read the stored profile and sends the user
 * to onboarding if it is not finished; otherwise it draws default values and starts three
 * lifecycle-bound collectors. These collectors keep the greeting, the pending-bill list with its
 * urgency badge, and the current month's spending summary up to date. The bill collector writes
 * urgentesActuales, which the notification icon's click handler reads later, so the icon acts on
 * the latest emission. A separate coroutine runs an update check five seconds after start.
 */
package gt.luisalbizures.gastochapin

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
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
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import gt.luisalbizures.gastochapin.actualizacion.VersionChecker
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Factura
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.Perfil
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class MainActivity : AppCompatActivity() {

    // Últimos urgentes observados; lo lee el tap del ícono para decidir a qué pantalla ir.
    private var urgentesActuales = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Onboarding: si no se ha completado, redirigir a la pantalla de bienvenida.
        val perfilArranque = runBlocking {
            // runBlocking holds the main thread until the profile's first emission, so the
            // onboarding decision is made before any layout is inflated.
            PerfilRepository.getInstance(applicationContext).perfil.first()
        }
        if (!perfilArranque.onboardingCompletado) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            // Returning here skips the rest of onCreate, so no findViewById runs against a layout
            // that was never set.
            return
        }

        setContentView(R.layout.activity_main)

        // Render inicial con un perfil por defecto; los valores reales llegan por los Flows.
        val perfil = Perfil()
        // These views show a default Perfil's values only until the collectors below deliver the
        // stored profile and totals.
        renderGreeting(perfil)
        renderBudget(amountSpent = 0.0, moneda = perfil.moneda, presupuesto = perfil.presupuestoMensual)
        setupBottomNavigation()
        setupClickListeners()

        // Observación reactiva del perfil mientras la pantalla está en STARTED.
        val perfilRepo = PerfilRepository.getInstance(applicationContext)
        val recurrentesRepo = RecurrentesRepository.getInstance(applicationContext)
        val gastoRepo = GastoRepository.getInstance(applicationContext)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                perfilRepo.perfil.collect { nuevo ->
                    renderGreeting(nuevo)
                }
            }
        }
        // Sección Facturas + badge de notificaciones desde las facturas recurrentes.
        // repeatOnLifecycle(STARTED) cancela este bloque en onStop automáticamente.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine re-emits when either the bills or the profile changes, so a currency
                // change redraws the amounts even without new bill data.
                recurrentesRepo.observarComoFacturas() // Flow<List<Factura>>
                    .combine(perfilRepo.perfil)       // Flow<Perfil>
                    { facturas, perfil -> facturas to perfil.moneda }
                    .collect { (facturas, moneda) ->
                        val pendientes = facturas.filter { !it.pagada }
                        // Only the first three unpaid bills are shown, in the order the repository
                        // emits them.
                        renderFacturas(pendientes.take(3), moneda)
                        // Any bill with 3 days or fewer left counts as urgent, including zero or
                        // negative values; a bill with 4 days left does not.
                        val urgentes = facturas.count { !it.pagada && it.diasParaVencer <= 3 }
                        renderNotifBadge(urgentes)
                    }
            }
        }

        // Resumen de gasto del mes: gastos del tipo GASTO más pagos de recurrentes,
        // ambos dentro del mes actual.
        // repeatOnLifecycle(STARTED) cancela este bloque en onStop automáticamente.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    gastoRepo.observarTodos(),                      // Flow<List<Gasto>>
                    recurrentesRepo.observarPagosComoMovimientos(), // Flow<List<PagoFacturaEntity>>
                    perfilRepo.perfil                               // Flow<Perfil> para presupuestoMensual
                ) { gastos, pagos, perfil ->
                    val rangoMes = primerDiaDelMesActual()
                    // mesSiguiente is the first instant of the next month, which makes the range
                    // half-open. In March, the bounds are March 1 00:00 and April 1 00:00, so an
                    // entry at April 1 00:00 is excluded.
                    val mesSiguiente = Calendar.getInstance().apply { time = rangoMes; add(Calendar.MONTH, 1) }.time
                    // Only GASTO entries count toward spending, and an entry dated exactly at the
                    // month's first instant is included; one applied to a later month is not.
                    val gastosMes = gastos.filter {
                        it.tipo == Gasto.Tipo.GASTO && it.fechaEfectiva >= rangoMes && it.fechaEfectiva < mesSiguiente
                    }
                    val totalGastos = gastosMes.sumOf { it.monto }
                    // Recurring payments use the same month bounds but have no type filter, so
                    // every payment in the month adds to the total.
                    val pagosMes = pagos.filter { it.fecha >= rangoMes && it.fecha < mesSiguiente }
                    val totalPagos = pagosMes.sumOf { it.monto }
                    // The spent figure is expenses plus bill payments. With 800 in GASTO entries
                    // and 300 in payments, gastado is 1100.
                    BudgetSnapshot(
                        gastado = totalGastos + totalPagos,
                        moneda = perfil.moneda,
                        presupuesto = perfil.presupuestoMensual
                    )
                }.collect { snapshot ->
                    renderBudget(snapshot.gastado, snapshot.moneda, snapshot.presupuesto)
                }
            }
        }

        // Chequeo de actualización con un pequeño retraso tras el arranque.
        lifecycleScope.launch {
            // The delay is cancelled if the activity is destroyed before five seconds pass, and
            // then the check does not run for that creation.
            delay(5_000)
            VersionChecker.chequearActualizacion(this@MainActivity)
        }
    }

    private fun renderGreeting(perfil: Perfil) {
        // After trimming, the text is split on single spaces and only the first piece is used: "
        // Ana María " gives "Ana". A blank name gives an empty first piece, which leads to the
        // generic greeting and a "?" avatar.
        val partes = perfil.nombre.trim().split(' ')
        val primerNombre = partes.firstOrNull() ?: ""
        val saludoTexto = if (primerNombre.isBlank()) "¡Buenas! ¿Cómo va el día?" else "¡Buenas, $primerNombre! ¿Cómo va el día?"
        findViewById<TextView>(R.id.tvGreeting).text = saludoTexto
        findViewById<TextView>(R.id.tvDate).text = getCurrentDateFormatted()
        // The avatar is the uppercased first letter of the first name, or "?" when there is none.
        findViewById<TextView>(R.id.tvAvatar).text = primerNombre.firstOrNull()?.uppercase() ?: "?"
    }

    private fun renderBudget(amountSpent: Double, moneda: Moneda, presupuesto: Double) {
        // A negative remainder means overspending. With a budget of 1000 and 1250 spent, remaining
        // is -250, and the message says "Te pasaste" with 250 in red.
        val remaining = presupuesto - amountSpent
        findViewById<TextView>(R.id.tvAmountSpent).text = moneda.format(amountSpent)
        findViewById<TextView>(R.id.tvMonthlyBudget).text = "Presupuesto mensual: ${moneda.format(presupuesto)}"

        val sobrepasado = remaining < 0.0
        val montoAbs = moneda.format(abs(remaining))
        val message = if (sobrepasado) "Te pasaste $montoAbs del presupuesto" else "Te quedan $montoAbs del presupuesto"
        val spanned = SpannableString(message)
        // The amount's position inside the message sets where the color and bold spans start and
        // end, so only the figure is styled.
        val numeroInicio = message.indexOf(montoAbs)
        val numeroFin = numeroInicio + montoAbs.length

        val colorRes = if (sobrepasado) R.color.red_badge else R.color.green_accent
        // EXCLUSIVE_EXCLUSIVE spans do not grow if text is inserted at their edges.
        spanned.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, colorRes)), numeroInicio, numeroFin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanned.setSpan(StyleSpan(Typeface.BOLD), numeroInicio, numeroFin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.tvRemainingBudget).text = spanned
    }

    private fun renderNotifBadge(urgentes: Int) {
        urgentesActuales = urgentes
        val badge = findViewById<TextView>(R.id.tvNotifBadge)
        // A count of zero or less removes the badge from the layout entirely.
        if (urgentes <= 0) {
            badge.visibility = View.GONE
        } else {
            badge.visibility = View.VISIBLE
            // The badge text is capped, so 12 urgent bills show as "9+".
            badge.text = if (urgentes > 9) "9+" else urgentes.toString()
        }
    }

    // Primer día del mes actual a las 00:00:00.000.
    private fun primerDiaDelMesActual(): Date {
        // Only the day and time fields are reset, so the year and month stay current in the
        // device's default time zone.
        return Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }

    private fun renderFacturas(facturas: List<Factura>, moneda: Moneda) {
        val inflater = LayoutInflater.from(this)
        val container = findViewById<LinearLayout>(R.id.llFacturas)
        // Each emission calls this method again, so old rows are removed first; without this step,
        // rows would pile up on every update.
        container.removeAllViews()

        facturas.forEach { factura ->
            val view = inflater.inflate(R.layout.item_factura, container, false)
            // Each row is inflated with attachToRoot false and added explicitly by addView at the
            // end of the loop.
            view.findViewById<ImageView>(R.id.ivFacturaIcon).setImageResource(factura.iconRes)
            view.findViewById<TextView>(R.id.tvFacturaNombre).text = "${factura.nombre} (${factura.empresa})"
            view.findViewById<TextView>(R.id.tvFacturaVence).text = "Vence en ${factura.diasParaVencer} días"
            view.findViewById<TextView>(R.id.tvFacturaMonto).text = moneda.format(factura.monto)
            view.setOnClickListener {
                // The detail screen reads the factura under this key.
                startActivity(Intent(this, DetalleFacturaActivity::class.java).putExtra(Factura.EXTRA_KEY, factura))
            }
            container.addView(view)
        }
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // The helper is passed nav_inicio so this screen's tab is the selected one.
        BottomNavHelper.setup(this, bottomNav, R.id.nav_inicio)
    }

    private fun setupClickListeners() {
        findViewById<MaterialButton>(R.id.btnVerFacturas).setOnClickListener {
            startActivity(Intent(this, FacturasActivity::class.java))
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, AgregarGastoActivity::class.java))
        }

        // Ícono de notificaciones: abre Facturas si hay pagos urgentes;
        // si no, avisa con un toast.
        findViewById<FrameLayout>(R.id.ivNotificationContainer).setOnClickListener {
            // Before the first bill emission, urgentesActuales is still 0, so a tap shows the
            // toast.
            if (urgentesActuales > 0) {
                startActivity(Intent(this, FacturasActivity::class.java))
            } else {
                Toast.makeText(this, R.string.notif_sin_pendientes, Toast.LENGTH_SHORT).show()
            }
        }

        // El avatar abre la edición del perfil.
        findViewById<TextView>(R.id.tvAvatar).setOnClickListener {
            startActivity(Intent(this, EditarPerfilActivity::class.java))
        }
    }

    private fun getCurrentDateFormatted(): String {
        // The pattern gives the full Spanish weekday and month names, such as "lunes 3 de marzo".
        // Capitalizing the first character then turns it into "Lunes 3 de marzo".
        val sdf = SimpleDateFormat("EEEE d 'de' MMMM", Locale("es", "GT"))
        val raw = sdf.format(Date())
        return raw.replaceFirstChar { it.uppercase() }
    }

    // Resultado del combine del resumen mensual; data class para nombrar los campos.
    private data class BudgetSnapshot(
        val gastado: Double,
        val moneda: Moneda,
        val presupuesto: Double
    )
}
