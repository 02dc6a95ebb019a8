/*
 * Builds and shows a monthly spending report for the current calendar month. onCreate wires the
 * navigation, the add button and the premium card, then combines four repository flows while the
 * screen is at least STARTED. Each emission becomes an immutable ReporteSnapshot built by
 * construirSnapshot, which touches no views. renderReporte then writes the snapshot to the views
 * and hands off to renderCategorias and renderInsight. The categoriasOverrides field is the one
 * piece of state shared between collection and rendering, and month boundaries come from
 * primerDiaDelMes using the device's default calendar.
 */
package gt.luisalbizures.gastochapin

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import gt.luisalbizures.gastochapin.data.db.PagoFacturaEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.displayName
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.util.Calendar
import java.util.Date

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ReportesActivity : AppCompatActivity() {

    /** Overrides de nombre del usuario por categoría (vacío = usar strings por defecto). */
    private var categoriasOverrides: Map<Categoria, String> = emptyMap()

    /**
     * One row of the category breakdown; porcentaje is this category's share of the month's GASTO
     * total only, rounded to a whole number, so bill payments never dilute it.
     */
    internal data class CategoriaMonto(
        val categoria: Categoria,
        val monto:     Double,
        val porcentaje: Int
    )

    /**
     * A fully computed report. diffVsMesAnterior is previous total minus current total, so a
     * positive value means less was spent this month, and huboMesAnterior is false when the
     * previous month's total is zero.
     */
    internal data class ReporteSnapshot(
        val moneda:               Moneda,
        val presupuesto:          Double,
        val totalGastado:         Double,
        val totalIngresos:        Double,
        val saldo:                Double,
        val porcentajePresupuesto: Int,
        val porCategoria:         List<CategoriaMonto>,
        val categoriaTop:         Categoria?,
        val diffVsMesAnterior:    Double,
        val huboMesAnterior:      Boolean
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reportes)

        setupHeaderPlaceholders()
        setupBottomNavigation()
        setupFab()
        setupPremiumCard()

        val perfilRepo    = PerfilRepository.getInstance(applicationContext)
        val gastoRepo     = GastoRepository.getInstance(applicationContext)
        val recRepo       = RecurrentesRepository.getInstance(applicationContext)

        // Setup runs before collection starts, so the views and listeners already exist when the
        // first snapshot is rendered.
        lifecycleScope.launch {
            // Observa los datos solo mientras la pantalla está al menos en STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only after all four flows have produced a value, then again on any
                // change to any of them, each time recomputing the whole snapshot from the full
                // lists.
                combine(
                    gastoRepo.observarTodos(),
                    recRepo.observarPagosComoMovimientos(),
                    perfilRepo.perfil,
                    perfilRepo.categoriasOverrides
                ) { gastos, pagos, perfil, catOverrides ->
                    construirSnapshot(
                        gastos     = gastos,
                        pagos      = pagos,
                        moneda     = perfil.moneda,
                        presupuesto = perfil.presupuestoMensual
                    ) to catOverrides
                }.collect { (snapshot, catOverrides) ->
                    categoriasOverrides = catOverrides
                    // The overrides are stored before rendering because renderCategorias and
                    // renderInsight read categoriasOverrides when they resolve category names.
                    renderReporte(snapshot)
                }
            }
        }
    }

     private fun setupHeaderPlaceholders() {
        val llReportePeriodo = findViewById<LinearLayout>(R.id.llReportePeriodo)
        llReportePeriodo.setOnClickListener {
            Toast.makeText(this, "Cambiar periodo (próximamente)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The card and its button share one listener, so both open PremiumActivity.
     */
    private fun setupPremiumCard() {
        val openPremium = View.OnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.cardReportePremium).setOnClickListener(openPremium)
        findViewById<TextView>(R.id.btnReportePremium).setOnClickListener(openPremium)
    }

    private fun setupFab() {
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            startActivity(Intent(this, AgregarGastoActivity::class.java))
        }
    }

    // ── Cálculo ──────────────────────────────────────────────────────────────

    /** Cálculo puro, sin acceso a vistas. */
    internal fun construirSnapshot(
        gastos:      List<Gasto>,
        pagos:       List<PagoFacturaEntity>,
        moneda:      Moneda,
        presupuesto: Double
    ): ReporteSnapshot {
        // The three boundaries are taken from the clock on each call, so a month change while the
        // screen is open is picked up only on the next emission.
        val inicioMesActual    = primerDiaDelMes(offsetMeses = 0)
        val inicioMesAnterior  = primerDiaDelMes(offsetMeses = -1)
        val inicioMesSiguiente = primerDiaDelMes(offsetMeses = 1)

        // Gastos (tipo GASTO) con su fecha efectiva dentro del mes actual
        val gastosMesActual = gastos
            .filter { it.tipo == Gasto.Tipo.GASTO && !it.fechaEfectiva.before(inicioMesActual) &&
                it.fechaEfectiva.before(inicioMesSiguiente) }
        // A half-open window: from the first of this month up to the first of the next.
        // Bill payments add to the total but never to a category.
        val pagosMesActual = pagos.filter { !it.fecha.before(inicioMesActual) && it.fecha.before(inicioMesSiguiente) }

        val totalGastosMes = gastosMesActual.sumOf { it.monto }
        val totalPagosMes  = pagosMesActual.sumOf { it.monto }
        // Example: expenses of 400 plus bill payments of 150 give a totalGastado of 550.
        val totalGastado   = totalGastosMes + totalPagosMes

        val ingresosMesActual = gastos
            .filter { it.tipo == Gasto.Tipo.INGRESO && !it.fechaEfectiva.before(inicioMesActual) &&
                it.fechaEfectiva.before(inicioMesSiguiente) }
        val totalIngresos = ingresosMesActual.sumOf { it.monto }

        // saldo can be negative when spending exceeds income; income entries never count toward
        // totalGastado.
        val saldo = totalIngresos - totalGastado

        // Example: 1250 spent against a budget of 1000 gives 125. The result is capped at 999, and
        // it is 0 when the budget is zero or negative, which avoids dividing by zero.
        val porcentajePresupuesto = if (presupuesto > 0.0)
            (totalGastado / presupuesto * 100.0).roundToInt().coerceAtMost(999)
        else 0

        // Distribución por categoría (solo gastos; los pagos de factura cuentan en el total
        // pero no en los rubros).
        val gastosPorCategoria = gastosMesActual.groupBy { it.categoria }
        // Example: A = 300 and B = 100 of a 400 total give 75 and 25. Rounded shares need not add
        // up to 100; three equal categories give 33 each. sortedByDescending is stable, so tied
        // amounts keep the order in which groupBy first met them.
        val montosPorCategoria = gastosPorCategoria.mapValues { (_, lista) -> lista.sumOf { it.monto } }
            .entries.sortedByDescending { it.value }
            .map { CategoriaMonto(it.key, it.value, if (totalGastosMes > 0.0)
                (it.value / totalGastosMes * 100.0).roundToInt() else 0) }

        // This is null when the month has no GASTO entries, even if bill payments exist, because
        // payments never form a category.
        val categoriaTop = montosPorCategoria.firstOrNull()?.categoria

        // Mes anterior para el insight comparativo
        val gastosMesAnterior = gastos
            .filter {
                // The previous-month window runs from the first of last month up to, but not
                // including, the first of this month, and includes that month's bill payments as
                // well.
                it.tipo == Gasto.Tipo.GASTO &&
                !it.fechaEfectiva.before(inicioMesAnterior) &&
                  it.fechaEfectiva.before(inicioMesActual)
            }
        val pagosMesAnterior = pagos.filter {
            !it.fecha.before(inicioMesAnterior) && it.fecha.before(inicioMesActual)
        }
        val totalMesAnterior = gastosMesAnterior.sumOf { it.monto } + pagosMesAnterior.sumOf { it.monto }
        // Example: 800 last month and 650 this month give +150, a saving. With 0 last month,
        // huboMesAnterior is false whatever this month holds.
        val diffVsMesAnterior = totalMesAnterior - totalGastado
        val huboMesAnterior   = totalMesAnterior > 0.0

        return ReporteSnapshot(
            moneda                = moneda,
            presupuesto           = presupuesto,
            totalGastado          = totalGastado,
            totalIngresos         = totalIngresos,
            saldo                 = saldo,
            porcentajePresupuesto = porcentajePresupuesto,
            porCategoria          = montosPorCategoria,
            categoriaTop          = categoriaTop,
            diffVsMesAnterior     = diffVsMesAnterior,
            huboMesAnterior       = huboMesAnterior
        )
    }

    // ── Render ───────────────────────────────────────────────────────────────

    internal fun renderReporte(snap: ReporteSnapshot) {
        val montoTotal = findViewById<TextView>(R.id.tvReporteMontoTotal)
        montoTotal.text = snap.moneda.format(snap.totalGastado)

        findViewById<TextView>(R.id.tvReporteIngresosSaldo).text =
            "Ingresos: ${snap.moneda.format(snap.totalIngresos)}" +
            "   |   Saldo: ${snap.moneda.format(snap.saldo)}"

        // Barra de progreso del presupuesto
        val pb = findViewById<ProgressBar>(R.id.pbReportePresupuesto)
        // The bar is filled at most to 100, while the text below keeps the full figure up to 999.
        // Red is used only strictly above 100, so exactly 100 stays orange.
        pb.progress = snap.porcentajePresupuesto.coerceAtMost(100)
        val colorFill = if (snap.porcentajePresupuesto > 100) R.color.red_badge else R.color.orange
        pb.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorFill))
        pb.progressBackgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, R.color.progress_track)
        )
        // The string resource receives the uncapped percentage and the formatted budget as its two
        // arguments.
        findViewById<TextView>(R.id.tvReportePorcentajePresupuesto).text =
            getString(
                R.string.reportes_porcentaje_presupuesto,
                snap.porcentajePresupuesto,
                snap.moneda.format(snap.presupuesto)
            )

        renderCategorias(snap)
        renderInsight(snap)
    }

    private fun renderCategorias(snap: ReporteSnapshot) {
        val llCategorias = findViewById<LinearLayout>(R.id.llReportesCategorias)
        val tvSinDatos  = findViewById<TextView>(R.id.tvReporteSinDatos)
        // Clearing first makes each emission replace the rows instead of appending duplicates to
        // them.
        llCategorias.removeAllViews()

        // When there are no categories, only the placeholder is shown and the list stays empty
        // after the clear above.
        if (snap.porCategoria.isEmpty()) {
            tvSinDatos.visibility = View.VISIBLE
            return
        }
        tvSinDatos.visibility = View.GONE

        val inflater = LayoutInflater.from(this)

        snap.porCategoria.forEach { cm ->
            val item = inflater.inflate(R.layout.item_reporte_categoria, llCategorias, false)

            item.findViewById<ImageView>(R.id.ivReporteCatBg)
                .setImageResource(cm.categoria.bgRes)
            item.findViewById<ImageView>(R.id.ivReporteCatIcon)
                .setImageResource(cm.categoria.iconRes)
            item.findViewById<TextView>(R.id.tvReporteCatNombre).text =
                cm.categoria.displayName(this, categoriasOverrides)
            item.findViewById<TextView>(R.id.tvReporteCatMonto).text =
                snap.moneda.format(cm.monto)
            item.findViewById<TextView>(R.id.tvReporteCatPorcentaje).text =
                "${cm.porcentaje}%"

            // Barra de progreso con el color propio de la categoría.
            val pbCat = item.findViewById<ProgressBar>(R.id.pbReporteCatFill)
            // Each bar shows the category's share of the month's total, so the bars across all
            // rows add up to roughly 100 rather than each reaching the top.
            pbCat.progress = cm.porcentaje
            pbCat.progressTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, cm.categoria.colorRes)
            )
            pbCat.progressBackgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.progress_track)
            )

            llCategorias.addView(item)
        }
    }

    private fun renderInsight(snap: ReporteSnapshot) {
        val tvPrincipal   = findViewById<TextView>(R.id.tvReporteInsightPrincipal)
        val tvSecundario = findViewById<TextView>(R.id.tvReporteInsightSecundario)

        // The top category's user override name is used when one is set; with no top category the
        // no-data text is shown instead.
        tvPrincipal.text = snap.categoriaTop?.let {
            getString(R.string.reportes_insight_mayor_gasto, it.displayName(this, categoriasOverrides))
        } ?: getString(R.string.reportes_sin_datos)

        // The history check comes first, so with no previous spending the diff is ignored even
        // though it would be negative.
        tvSecundario.text = when {
            !snap.huboMesAnterior ->
                getString(R.string.reportes_insight_sin_historico)
            snap.diffVsMesAnterior > 0.0 ->
                getString(
                    R.string.reportes_insight_ahorro,
                    snap.moneda.format(snap.diffVsMesAnterior)
                )
            snap.diffVsMesAnterior < 0.0 ->
                getString(
                    R.string.reportes_insight_exceso,
                    snap.moneda.format(-snap.diffVsMesAnterior)
                )
            else ->
                getString(R.string.reportes_insight_igual)
        }

        // These branches follow the same order as the text above, so the color always matches the
        // message: green for a saving, red for overspending and neutral otherwise.
        tvSecundario.setTextColor(
            ContextCompat.getColor(
                this,
                when {
                    !snap.huboMesAnterior       -> R.color.text_secondary
                    snap.diffVsMesAnterior > 0.0 -> R.color.green_accent
                    snap.diffVsMesAnterior < 0.0 -> R.color.red_badge
                    else                       -> R.color.text_secondary
                }
            )
        )
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        BottomNavHelper.setup(this, bottomNav, R.id.nav_gastos, isPrimaryTab = false)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun primerDiaDelMes(offsetMeses: Int): Date {
        // Example: on 15 March at 10:30 with offset -1, this gives 1 February 00:00:00.000 in the
        // default time zone. In January, an offset of -1 rolls back to December of the previous
        // year, and an offset of 1 in December moves forward to January of the next year.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, offsetMeses)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }
}
