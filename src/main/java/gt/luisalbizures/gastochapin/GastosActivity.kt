package gt.luisalbizures.gastochapin

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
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

import gt.luisalbizures.gastochapin.data.db.PagoFacturaEntity
import gt.luisalbizures.gastochapin.data.repository.GastoRepository
import gt.luisalbizures.gastochapin.data.repository.PerfilRepository
import gt.luisalbizures.gastochapin.data.repository.RecurrentesRepository
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Factura
import gt.luisalbizures.gastochapin.model.Gasto
import gt.luisalbizures.gastochapin.model.Moneda
import gt.luisalbizures.gastochapin.model.displayName
import gt.luisalbizures.gastochapin.ui.BottomNavHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class GastosActivity : AppCompatActivity() {

    private lateinit var llChipsTransversales: LinearLayout
    private lateinit var llChipsCategorias: LinearLayout
    private lateinit var llMovimientos: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var tvPeriodo: TextView
    private lateinit var tvHoyLabel: TextView
    private lateinit var tvResumenLabel: TextView

    // Referencia al chip de Pendientes, para actualizar su contador en tiempo real.
    private var chipPendientes: TextView? = null

    private sealed class Filtro {
        object Todos : Filtro()
        object PorTipoPago : Filtro()
        object Pendientes : Filtro()
        data class PorTipoGasto(val subtipo: Gasto.Tipo) : Filtro()
        // Filtra por categoría concreta del sistema.
        data class PorCategoria(val cat: Categoria) : Filtro()
        // Muestra todos los movimientos sin filtrar por categoría; útil como reset del filtro de categorías.
        object TodasCategorias : Filtro()
    }

    internal sealed class Movimiento {
        abstract val fecha: Date
        abstract val monto: Double

        data class DeGasto(val gasto: Gasto) : Movimiento() {
            /**
             * Ordering and period filtering use fechaEfectiva, but bindGasto prints gasto.fecha. A
             * row can therefore sit in a month other than the date it displays.
             */
            override val fecha: Date get() = gasto.fechaEfectiva
            override val monto: Double get() = gasto.monto
        }

        data class DePago(val pago: PagoFacturaEntity, val factura: Factura) : Movimiento() {
            override val fecha: Date get() = pago.fecha
            override val monto: Double get() = pago.monto
        }
    }

    // Estado combinado que emiten los repositorios: movimientos ordenados, moneda y overrides.
    internal data class Snapshot(
        val items: List<Movimiento>,
        val moneda: Moneda,
        val overrides: Map<Categoria, String>
    )

    /**
     * Holds every movement from the repositories, newest first. Each snapshot replaces it whole.
     */
    internal var movimientos: List<Movimiento> = emptyList()
    internal var monedaActual: Moneda = Moneda.QUETZAL
    private var filtroActual: Filtro = Filtro.Todos

    /**
     * The declaration order is tied to the dialog's item order; see mostrarDialogoPeriodo.
     */
    private enum class Periodo { ESTE_MES, MES_ANTERIOR, HISTORICO }
    private var periodoActual: Periodo = Periodo.ESTE_MES
    /**
     * Keys compare by value, so PorTipoGasto and PorCategoria instances built again still match
     * their chip. mutableMapOf keeps insertion order, so iteration follows the chip rows.
     */
    private val chipViews = mutableMapOf<Filtro, TextView>()

    // Overrides personalizados de nombre de categoría; se actualizan reactivamente con el flow del repositorio.
    internal var categoriasOverrides: Map<Categoria, String> = emptyMap()

    /**
     * Recalcula los labels de todos los chips de categoría con los overrides actuales.
     * Se llama cuando cambia el flow de overrides para que la UI refleje inmediatamente
     * el nombre que el usuario configuró.
     */
    internal fun actualizarLabelsChipsCategorias() {
        chipViews.forEach { (filtro, chip) ->
            if (filtro is Filtro.PorCategoria) {
                // Runs after every snapshot, so a renamed category updates its chip without
                // rebuilding the row.
                chip.text = filtro.cat.displayName(this, categoriasOverrides)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gastos)

        llChipsTransversales = findViewById(R.id.llChipsTransversales)
        llChipsCategorias = findViewById(R.id.llChipsCategorias)
        llMovimientos = findViewById(R.id.llMovimientos)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvPeriodo = findViewById(R.id.tvMovPeriodo)
        tvHoyLabel = findViewById(R.id.tvHoyLabel)
        tvResumenLabel = findViewById(R.id.tvResumenLabel)

        // This must come after all findViewById calls, because aplicarFiltro touches tvPeriodo,
        // tvEmpty and llMovimientos.
        setupChips()
        setupBottomNavigation()
        setupClickListeners()

        val gastoRepo = GastoRepository.getInstance(applicationContext)
        val recurrentesRepo = RecurrentesRepository.getInstance(applicationContext)
        val perfilRepo = PerfilRepository.getInstance(applicationContext)

        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on the next start, which re-subscribes
            // to every flow.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    gastoRepo.observarTodos(),
                    recurrentesRepo.observarComoFacturas(),
                    recurrentesRepo.observarPagosComoMovimientos(),
                    perfilRepo.perfil,
                    perfilRepo.categoriasOverrides
                ) { gastos, facturas, pagos, perfil, overrides ->
                    val facturasMap = facturas.associateBy { it.id }
                    // combine emits nothing until all five flows have emitted at least once.
                    // sortedByDescending is stable, so a gasto and a pago with the same date keep
                    // gastos ahead of pagos.
                    val movs = gastos.map { Movimiento.DeGasto(it) } +
                        pagos.mapNotNull { pago ->
                            // Se omiten los pagos cuya factura no existe.
                            val factura = facturasMap[pago.facturaId] ?: return@mapNotNull null
                            Movimiento.DePago(pago, factura)
                        }
                    Snapshot(
                        movs.sortedByDescending { it.fecha },
                        perfil.moneda,
                        overrides
                    )
                }.collect { (movs, moneda, overrides) ->
                    movimientos = movs
                    // The fields are assigned before the refresh calls because every one of them
                    // reads these fields.
                    monedaActual = moneda
                    categoriasOverrides = overrides
                    actualizarResumen()
                    actualizarContadorPendientes()
                    actualizarLabelsChipsCategorias()
                    renderMovimientos()
                }
            }
        }
    }

    // Suma los gastos de tipo GASTO y los pagos de facturas dentro del período activo.
    private val totalGastoMes: Double
        get() = movimientosDelPeriodo().sumOf { mov ->
            when (mov) {
                is Movimiento.DeGasto -> if (mov.gasto.tipo == Gasto.Tipo.GASTO) mov.gasto.monto else 0.0
                is Movimiento.DePago -> mov.pago.monto
            }
        }

    // Acumula únicamente gastos de tipo INGRESO; los pagos de facturas nunca son ingresos.
    private val totalIngresoMes: Double
        get() = movimientosDelPeriodo().sumOf { mov ->
            when (mov) {
                is Movimiento.DeGasto -> if (mov.gasto.tipo == Gasto.Tipo.INGRESO) mov.gasto.monto else 0.0
                is Movimiento.DePago -> 0.0
            }
        }

    // Balance = ingresos - gastos; negativo significa que se gastó más de lo que se recibió.
    private val balanceMes: Double
        get() = totalIngresoMes - totalGastoMes

    // Actualiza el total gastado y la línea de ingresos/balance del resumen.
    internal fun actualizarResumen() {
        val tvGasto = findViewById<TextView>(R.id.tvResumenGasto)
        val tvIngresos = findViewById<TextView>(R.id.tvResumenIngresos)
        val gastado = monedaActual.format(totalGastoMes)
        val ingresos = monedaActual.format(totalIngresoMes)
        val balance = monedaActual.format(balanceMes)
        // The "Ingresos:" label must stay in this literal. If indexOf returns -1, setSpan rejects
        // the negative start.
        val textoResumen = "Ingresos: $ingresos   |   ${getString(R.string.balance_mes)}: $balance"
        val spannable = SpannableString(textoResumen)
        // Resaltar la etiqueta "Ingresos:" en el color verde de acento y en negrita.
        val inicioIngreso = textoResumen.indexOf("Ingresos:")
        val finIngreso = inicioIngreso + "Ingresos:".length
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.green_accent)),
            inicioIngreso, finIngreso,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            inicioIngreso, finIngreso,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvGasto.text = gastado
        tvIngresos.text = spannable
    }

    // Crea todos los chips: primero los transversales, luego los de categoría.
    // Al final selecciona "Todas" por defecto.
    private fun setupChips() {
        agregarChipsTransversales()
        agregarChipsCategorias()
        // This runs before the first snapshot, while movimientos is still empty, so the empty
        // state shows until data arrives. It needs the chips registered and the lateinit views
        // assigned first.
        aplicarFiltro(Filtro.Todos)
    }

    // Transversales: filtran por tipo de movimiento y estado, independientemente de la categoría.
    private fun agregarChipsTransversales() {
        val chips: List<Pair<Filtro, String>> = listOf(
            Filtro.Todos                         to getString(R.string.chip_todas),
            Filtro.PorTipoGasto(Gasto.Tipo.GASTO)   to getString(R.string.chip_gastos),
            Filtro.PorTipoGasto(Gasto.Tipo.INGRESO)  to getString(R.string.chip_ingresos),
            Filtro.PorTipoPago                   to getString(R.string.chip_pagos),
            Filtro.Pendientes                    to getString(R.string.chip_pendientes)
        )

        for ((filtro, label) in chips) {
            val chip = crearChip(label)
            chip.setOnClickListener { aplicarFiltro(filtro) }
            llChipsTransversales.addView(chip)
            chipViews[filtro] = chip
        }

        // Read after the loop, once the Pendientes chip exists. It stays null until then, which
        // actualizarContadorPendientes tolerates.
        chipPendientes = chipViews[Filtro.Pendientes]
    }

    // Categoría: cada chip filtra por una categoría concreta del sistema.
    // El primer chip de esta fila es "Todas" para poder quitar el filtro de categoría.
    private fun agregarChipsCategorias() {
        val chips: List<Pair<Filtro, String>> = buildList {
            add(Filtro.TodasCategorias to getString(R.string.chip_todas_categorias))
            // One chip per Categoria, in enum declaration order, after the "Todas" reset chip.
            for (cat in Categoria.values()) {
                add(Filtro.PorCategoria(cat) to getString(cat.nombreRes))
            }
        }

        for ((filtro, label) in chips) {
            val chip = crearChip(label)
            chip.setOnClickListener { aplicarFiltro(filtro) }
            llChipsCategorias.addView(chip)
            chipViews[filtro] = chip
        }
    }

    // Actualiza el texto del chip Pendientes con el número de gastos pendientes (sin acotar por período).
    // "Pendientes (2)" si hay alguno; "Pendientes" si no hay ninguno.
    internal fun actualizarContadorPendientes() {
        val chip = chipPendientes ?: return
        val count = contarPendientes()
        chip.text = if (count > 0) {
            getString(R.string.chip_pendientes_con_contador, count)
        } else {
            getString(R.string.chip_pendientes)
        }
    }

    // Cuenta movimientos que apliquen el filtro Pendientes sobre todos los datos globales
    // (sin acotar por período). Un gasto cuenta como pendiente mientras su estado de factura sea PENDIENTE.
    private fun contarPendientes(): Int {
        // Only GASTO-type gastos count. Ingresos and pagos are never pending, whatever their other
        // fields.
        return movimientos.count { mov ->
            mov is Movimiento.DeGasto &&
            mov.gasto.tipo == Gasto.Tipo.GASTO &&
            mov.gasto.estadoFactura == EstadoFactura.PENDIENTE
        }
    }

    // Estilo compartido para todos los chips (transversales y de categoría).
    // El estado seleccionado lo gestiona bg_chip_selector vía el atributo "selected".
    private fun crearChip(label: String): TextView {
        return TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            setBackgroundResource(R.drawable.bg_chip_selector)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) }
        }
    }

    // Marca el chip del filtro elegido, actualiza el subtítulo y repinta la lista.
    private fun aplicarFiltro(filtro: Filtro) {
        filtroActual = filtro
        chipViews.forEach { (f, chip) ->
            val seleccionado = f == filtro
            chip.isSelected = seleccionado
            chip.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (seleccionado) R.color.orange else R.color.text_primary
                )
            )
            chip.setTypeface(null, if (seleccionado) Typeface.BOLD else Typeface.NORMAL)
        }
        actualizarSubtituloPeriodo()
        renderMovimientos()
    }

    // Limpia y repinta la lista. Muestra el estado vacío si no hay movimientos que mostrar.
    // El último item oculta su separador inferior.
    internal fun renderMovimientos() {
        // Every render rebuilds all rows from scratch; no views are reused.
        llMovimientos.removeAllViews()
        val visibles = aplicar(filtroActual)

        if (visibles.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            // Hiding the container keeps the empty message from sitting beside a blank list.
            llMovimientos.visibility = View.GONE
            return
        }
        tvEmpty.visibility = View.GONE
        llMovimientos.visibility = View.VISIBLE

        val inflater = LayoutInflater.from(this)
        // The formatters are built once per render and shared by every row rather than created per
        // item.
        val fechaFmt = SimpleDateFormat("d MMM", Locale("es", "GT"))
        val horaFmt = SimpleDateFormat("HH:mm", Locale("es", "GT"))

        visibles.forEachIndexed { idx, mov ->
            val row = inflater.inflate(R.layout.item_movimiento, llMovimientos, false)
            when (mov) {
                is Movimiento.DeGasto -> bindGasto(row, mov.gasto, fechaFmt, horaFmt)
                is Movimiento.DePago -> bindPago(row, mov.pago, mov.factura, fechaFmt, horaFmt)
            }
            // Only the final row hides its separator, so the list has no trailing divider.
            if (idx == visibles.lastIndex) {
                row.findViewById<View>(R.id.vMovSeparator).visibility = View.GONE
            }
            llMovimientos.addView(row)
        }
    }

    // Punto de entrada del filtrado. Los filtros de categoría, tipo y "Todos" siempre operan
    // sobre el período seleccionado; "Pendientes" muestra sin restricción
    // temporal todos los gastos que siguen pendientes.
    private fun aplicar(f: Filtro): List<Movimiento> {
        // Pendientes deliberately ignores the period and filters the full list. This predicate
        // must stay identical to contarPendientes, or the chip count will disagree with the rows
        // shown.
        val base = if (f == Filtro.Pendientes) movimientos else movimientosDelPeriodo()
        return when (f) {
            Filtro.Todos        -> base
            Filtro.TodasCategorias -> base
            Filtro.PorTipoPago  -> base.filterIsInstance<Movimiento.DePago>()
            Filtro.Pendientes   -> base.filterIsInstance<Movimiento.DeGasto>()
                .filter { it.gasto.tipo == Gasto.Tipo.GASTO && it.gasto.estadoFactura == EstadoFactura.PENDIENTE }
            is Filtro.PorTipoGasto -> base.filterIsInstance<Movimiento.DeGasto>()
                .filter { it.gasto.tipo == f.subtipo }
            is Filtro.PorCategoria -> base.filterIsInstance<Movimiento.DeGasto>()
                .filter { it.gasto.categoria == f.cat }
        }
    }

    // Filtra todos los movimientos al período activo. Usa fechaEfectiva en gastos.
    private fun movimientosDelPeriodo(): List<Movimiento> {
        // The bounds are recomputed on every call, so a month change shows up on the next render.
        val inicioEsteMes = primerDiaDelMes(0)
        return when (periodoActual) {
            // ESTE_MES ends at the start of next month, so movements dated after today in this
            // month still count, and one applied to a later month waits for it.
            Periodo.ESTE_MES -> primerDiaDelMes(1).let { fin ->
                movimientos.filter { it.fecha >= inicioEsteMes && it.fecha < fin }
            }
            Periodo.MES_ANTERIOR -> {
                val inicioMesPrevio = primerDiaDelMes(-1)
                // The previous month is the half-open range from the start of last month up to the
                // start of this one. For example, on 15 March it covers 1 Feb 00:00 inclusive to 1
                // Mar 00:00 exclusive.
                movimientos.filter { it.fecha >= inicioMesPrevio && it.fecha < inicioEsteMes }
            }
            Periodo.HISTORICO -> movimientos
        }
    }

    // Devuelve un Date correspondiente al día 1 00:00 del mes calculado desde hoy + offsetMeses.
    private fun primerDiaDelMes(offsetMeses: Int): Date {
        val cal = Calendar.getInstance().apply {
            // The month is shifted before the day is set to 1, so a short target month cannot
            // overflow. For example, 31 Mar minus one month clamps to the end of February, then
            // becomes 1 Feb. The default time zone applies.
            add(Calendar.MONTH, offsetMeses)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.time
    }

    private fun cambiarPeriodo(nuevo: Periodo) {
        // Picking the period already active does nothing, so nothing re-renders.
        if (nuevo == periodoActual) return
        periodoActual = nuevo
        actualizarChipPeriodo()
        actualizarSubtituloPeriodo()
        // The label, resumen and list all read periodoActual, so it is updated first.
        actualizarLabelResumen()
        actualizarResumen()
        renderMovimientos()
    }

    private fun actualizarLabelResumen() {
        tvResumenLabel.setText(
            when (periodoActual) {
                Periodo.ESTE_MES -> R.string.gastado_este_mes
                Periodo.MES_ANTERIOR -> R.string.gastado_mes_anterior
                Periodo.HISTORICO -> R.string.gastado_historico
            }
        )
    }

    // Muestra un AlertDialog con las tres opciones de período y el actual seleccionado.
    // Al elegir uno se aplica el nuevo período y se refrescan resumen y lista.
    private fun mostrarDialogoPeriodo() {
        val items = arrayOf(
            getString(R.string.periodo_este_mes),
            getString(R.string.periodo_mes_anterior),
            getString(R.string.periodo_historico)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.periodo_dialog_titulo)
            .setSingleChoiceItems(items, periodoActual.ordinal) { dialog, which ->
                val nuevoPeriodo = Periodo.values()[which]
                cambiarPeriodo(nuevoPeriodo)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun actualizarChipPeriodo() {
        tvHoyLabel.setText(
            when (periodoActual) {
                Periodo.ESTE_MES -> R.string.periodo_este_mes
                Periodo.MES_ANTERIOR -> R.string.periodo_mes_anterior
                Periodo.HISTORICO -> R.string.periodo_historico
            }
        )
    }

    // El subtítulo de la sección "Movimientos" refleja siempre el mismo período que el chip y el resumen.
    // Excepción: cuando el filtro activo es Pendientes, los datos se muestran históricamente
    // (sin acotar al mes), por lo que el subtítulo lo indica.
    private fun actualizarSubtituloPeriodo() {
        tvPeriodo.text = when {
            // Pendientes wins over the chosen period because its list is not bounded by month.
            filtroActual == Filtro.Pendientes ->
                getString(R.string.mov_periodo_pendientes_historico)
            periodoActual == Periodo.HISTORICO -> getString(R.string.mov_periodo_subtitulo_historico)
            else -> {
                val offset = if (periodoActual == Periodo.MES_ANTERIOR) -1 else 0
                // The month name comes from the clock at render time, titlecased because the
                // Spanish month name is lowercase.
                val cal = Calendar.getInstance().apply { add(Calendar.MONTH, offset) }
                SimpleDateFormat("MMMM yyyy", Locale("es", "GT")).format(cal.time)
                    .replaceFirstChar { it.titlecase(Locale("es", "GT")) }
            }
        }
    }

    // Rellena un item_movimiento.xml con datos de un gasto o ingreso.
    // Con fecha de presupuesto muestra "1 abr → may"; sin ella "1 abr • 11:12".
    private fun bindGasto(row: View, gasto: Gasto, fechaFmt: SimpleDateFormat, horaFmt: SimpleDateFormat) {
        row.findViewById<ImageView>(R.id.ivMovBg)
            .setImageResource(gasto.categoria.bgRes)
        row.findViewById<ImageView>(R.id.ivMovIcon)
            .setImageResource(gasto.categoria.iconRes)

        row.findViewById<TextView>(R.id.tvMovCategoria).text =
            gasto.categoria.displayName(this, categoriasOverrides)
        row.findViewById<TextView>(R.id.tvMovDescripcion).text =
            gasto.nota ?: "—"

        val fechaPresupuesto = gasto.fechaPresupuesto
        val fechaTexto = if (fechaPresupuesto != null) {
            val mesPresupuesto = SimpleDateFormat("MMM", Locale("es", "GT"))
                .format(fechaPresupuesto).replace(".", "")
            // Removes any period the locale adds to the abbreviated month before the arrow is
            // appended.
            val fechaReg = fechaFmt.format(gasto.fecha).replace(".", "")
            "$fechaReg → $mesPresupuesto"
        } else {
            val fecha = fechaFmt.format(gasto.fecha).replace(".", "")
            val hora = horaFmt.format(gasto.fecha)
            "$fecha • $hora"
        }
        row.findViewById<TextView>(R.id.tvMovFechaHora).text = fechaTexto

        val tvBadge = row.findViewById<TextView>(R.id.tvMovBadge)
        when {
            // INGRESO takes precedence, so an ingreso never shows the pending badge.
            gasto.tipo == Gasto.Tipo.INGRESO -> {
                tvBadge.visibility = View.VISIBLE
                tvBadge.text = getString(R.string.badge_ingreso)
                tvBadge.setBackgroundResource(R.drawable.bg_badge_ingreso)
            }
            gasto.estadoFactura == EstadoFactura.PENDIENTE -> {
                tvBadge.visibility = View.VISIBLE
                tvBadge.text = getString(R.string.badge_pendiente)
                tvBadge.setBackgroundResource(R.drawable.bg_badge_pendiente)
            }
            else -> tvBadge.visibility = View.GONE
        }

        // Only INGRESO gets "+". Every other tipo is shown as money going out.
        val prefijoMonto = if (gasto.tipo == Gasto.Tipo.INGRESO) "+" else "-"
        val tvMonto = row.findViewById<TextView>(R.id.tvMovMonto)
        tvMonto.text = "$prefijoMonto ${monedaActual.format(gasto.monto)}"
        tvMonto.setTextColor(
            ContextCompat.getColor(
                this,
                if (gasto.tipo == Gasto.Tipo.INGRESO) R.color.green_accent else R.color.red_badge
            )
        )

        row.findViewById<View>(R.id.llMovRow).setOnClickListener {
            val intent = Intent(this, DetalleGastoActivity::class.java)
                .putExtra(Gasto.EXTRA_KEY, gasto)
            startActivity(intent)
        }
    }

    // Rellena un item_movimiento.xml con datos de un pago de factura.
    private fun bindPago(row: View, pago: PagoFacturaEntity, factura: Factura, fechaFmt: SimpleDateFormat, horaFmt: SimpleDateFormat) {
        row.findViewById<ImageView>(R.id.ivMovBg).setImageResource(factura.bgIconRes)
        row.findViewById<ImageView>(R.id.ivMovIcon).setImageResource(factura.iconRes)

        row.findViewById<TextView>(R.id.tvMovCategoria).text =
            getString(R.string.pago_factura_titulo, factura.nombre)
        row.findViewById<TextView>(R.id.tvMovDescripcion).text =
            getString(R.string.pago_factura_descripcion, factura.empresa)

        val fecha = fechaFmt.format(pago.fecha).replace(".", "")
        val hora = horaFmt.format(pago.fecha)
        row.findViewById<TextView>(R.id.tvMovFechaHora).text = "$fecha • $hora"

        row.findViewById<TextView>(R.id.tvMovBadge).apply {
            visibility = View.VISIBLE
            text = getString(R.string.badge_pago)
            setBackgroundResource(R.drawable.bg_badge_pago)
        }

        row.findViewById<TextView>(R.id.tvMovMonto).apply {
            // Payments are always shown as outflow, matching how totalGastoMes counts them.
            text = "- ${monedaActual.format(pago.monto)}"
            setTextColor(ContextCompat.getColor(this@GastosActivity, R.color.red_badge))
        }

        row.findViewById<View>(R.id.llMovRow).setOnClickListener {
            val intent = Intent(this, DetalleFacturaActivity::class.java)
                .putExtra(Factura.EXTRA_KEY, factura)
            startActivity(intent)
        }
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        BottomNavHelper.setup(this, bottomNav, R.id.nav_gastos)
    }

    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.llHoy).setOnClickListener {
            mostrarDialogoPeriodo()
        }
        findViewById<TextView>(R.id.tvResumenVerReporte).setOnClickListener {
            startActivity(Intent(this, ReportesActivity::class.java))
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, AgregarGastoActivity::class.java))
        }
    }

    /**
     * Truncates toward zero. For example, 13 dp at density 2.625 gives 34.125, which becomes 34
     * px, and 16 dp at 2.0 gives 32 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
