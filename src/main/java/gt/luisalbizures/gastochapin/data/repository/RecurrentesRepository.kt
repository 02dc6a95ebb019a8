package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import androidx.room.withTransaction
import gt.luisalbizures.gastochapin.R
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteDao
import gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity
import gt.luisalbizures.gastochapin.data.db.FacturaEntity
import gt.luisalbizures.gastochapin.data.db.InstanciaRecurrenteDao
import gt.luisalbizures.gastochapin.data.db.InstanciaRecurrenteEntity
import gt.luisalbizures.gastochapin.data.db.PagoFacturaEntity
import gt.luisalbizures.gastochapin.data.db.TipoFactura
import gt.luisalbizures.gastochapin.model.Factura
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Repositorio de recurrentes: contratos (la factura que se repite) y sus instancias (cada
 * vencimiento concreto).
 *
 * Las pantallas reciben las instancias proyectadas como [Factura], con [Factura.id] igual al id de
 * la instancia. Al pagar o borrar la instancia pendiente de un contrato activo se genera la
 * siguiente según la frecuencia del contrato.
 */
class RecurrentesRepository private constructor(
    private val appContext: Context,
    private val db: AppDatabase,
    private val contratoDao: ContratoRecurrenteDao,
    private val instanciaDao: InstanciaRecurrenteDao,
) {

    /** Todas las instancias, pagadas incluidas, como Factura (más próximas primero). */
    fun observarComoFacturas(): Flow<List<Factura>> =
        combine(instanciaDao.observarTodas(), contratoDao.observarTodos()) { instancias, contratos ->
            proyectar(instancias, contratos)
        }

    /**
     * Las pendientes más las pagadas en el mes actual, para que la pantalla de Facturas cuente
     * pagadas/total del mes en su barra de progreso.
     */
    fun observarPendientesComoFacturas(): Flow<List<Factura>> =
        combine(instanciaDao.observarTodas(), contratoDao.observarTodos()) { instancias, contratos ->
            val inicioMes = inicioDelMesActual()
            val visibles = instancias.filter { !it.pagada || (it.fechaPago?.before(inicioMes) == false) }
            proyectar(visibles, contratos)
        }

    /** Las instancias pagadas vistas como pagos: facturaId es el id de la instancia. */
    fun observarPagosComoMovimientos(): Flow<List<PagoFacturaEntity>> =
        instanciaDao.observarTodas().map { instancias ->
            instancias.mapNotNull { ins ->
                val fechaPago = ins.fechaPago
                if (!ins.pagada || fechaPago == null) return@mapNotNull null
                PagoFacturaEntity(
                    id = ins.id,
                    facturaId = ins.id,
                    fecha = fechaPago,
                    monto = ins.montoPagado ?: ins.monto
                )
            }
        }

    /**
     * Instancias pendientes de los contratos activos, con los datos del contrato que usan los
     * recordatorios (nombre, vencimiento y las preferencias de 3 días y 1 día).
     */
    suspend fun obtenerEntitiesParaNotificaciones(): List<FacturaEntity> =
        contratoDao.obtenerActivos().flatMap { contrato ->
            instanciaDao.obtenerPendientesDeContrato(contrato.id).map { ins ->
                FacturaEntity(
                    id = ins.id,
                    nombre = contrato.nombre,
                    empresa = contrato.empresa,
                    tipo = contrato.tipo,
                    monto = ins.monto,
                    frecuencia = contrato.frecuencia,
                    fechaVencimientoProxima = ins.fechaVencimiento,
                    notas = contrato.notas,
                    recordatorio3Dias = contrato.recordatorio3Dias,
                    recordatorio1Dia = contrato.recordatorio1Dia
                )
            }
        }

    /** La instancia con los datos de su contrato, o null si ya no existe. */
    suspend fun obtenerInstanciaComoFactura(id: String): Factura? {
        val ins = instanciaDao.obtenerPorId(id) ?: return null
        val contrato = contratoDao.obtenerPorId(ins.contratoId) ?: return null
        return aFactura(ins, contrato)
    }

    suspend fun obtenerContratoIdDeInstancia(id: String): String? =
        instanciaDao.obtenerPorId(id)?.contratoId

    /** Todas las instancias del contrato, la más reciente primero. */
    fun observarHistorialDeContrato(contratoId: String): Flow<List<InstanciaRecurrenteEntity>> =
        instanciaDao.observarPorContrato(contratoId)

    suspend fun obtenerInstancia(id: String): InstanciaRecurrenteEntity? = instanciaDao.obtenerPorId(id)

    suspend fun obtenerContrato(id: String): ContratoRecurrenteEntity? = contratoDao.obtenerPorId(id)

    /** Guarda el contrato y su primera instancia, que vence en [primerVencimiento]. */
    suspend fun crearContrato(contrato: ContratoRecurrenteEntity, primerVencimiento: Date) {
        db.withTransaction {
            contratoDao.insertar(contrato)
            instanciaDao.insertar(nuevaInstancia(contrato, primerVencimiento))
        }
    }

    /** Solo cambia la instancia (fecha y monto); el contrato queda igual. */
    suspend fun actualizarInstancia(instancia: InstanciaRecurrenteEntity) {
        instanciaDao.actualizar(instancia)
    }

    /**
     * Registra el pago de la instancia con la fecha de hoy y el [monto] pagado, y genera la
     * siguiente instancia del contrato. Una instancia ya pagada no se vuelve a pagar.
     */
    suspend fun pagarInstancia(id: String, monto: Double) {
        db.withTransaction {
            val ins = instanciaDao.obtenerPorId(id) ?: return@withTransaction
            if (ins.pagada) return@withTransaction
            instanciaDao.actualizar(ins.copy(pagada = true, fechaPago = Date(), montoPagado = monto))
            generarSiguiente(ins.contratoId, ins.fechaVencimiento)
        }
    }

    /**
     * Borra solo esta instancia. Si era la pendiente de un contrato activo, el compromiso sigue:
     * se genera la del período siguiente.
     */
    suspend fun borrarInstancia(id: String) {
        db.withTransaction {
            val ins = instanciaDao.obtenerPorId(id) ?: return@withTransaction
            instanciaDao.eliminarPorId(id)
            generarSiguiente(ins.contratoId, ins.fechaVencimiento)
        }
    }

    /** Desactiva el contrato y borra sus instancias pendientes; las pagadas se conservan. */
    suspend fun cancelarContrato(contratoId: String) {
        db.withTransaction {
            contratoDao.desactivar(contratoId)
            instanciaDao.borrarPendientesDeContrato(contratoId)
        }
    }

    /**
     * Crea la siguiente instancia de un contrato activo que se quedó sin pendientes. Parte del
     * vencimiento más reciente entre su última instancia y [referencia], y avanza según la
     * frecuencia.
     */
    private suspend fun generarSiguiente(contratoId: String, referencia: Date) {
        val contrato = contratoDao.obtenerPorId(contratoId) ?: return
        if (!contrato.activo) return
        if (instanciaDao.obtenerPendientesDeContrato(contratoId).isNotEmpty()) return
        val ultima = instanciaDao.obtenerUltimaDeContrato(contratoId)?.fechaVencimiento
        val base = if (ultima != null && ultima.after(referencia)) ultima else referencia
        val siguiente = avanzar(base, contrato)
        if (instanciaDao.existeConFecha(contratoId, siguiente) > 0) return
        instanciaDao.insertar(nuevaInstancia(contrato, siguiente))
    }

    private fun nuevaInstancia(contrato: ContratoRecurrenteEntity, vencimiento: Date) =
        InstanciaRecurrenteEntity(
            id = UUID.randomUUID().toString(),
            contratoId = contrato.id,
            fechaVencimiento = vencimiento,
            monto = contrato.monto,
            fechaCreacion = Date()
        )

    /**
     * Siguiente vencimiento: quincenal suma 15 días; mensual, cada 3 meses y anual van al
     * diaVencimiento del mes que toca (el 31 cae en el último día de los meses más cortos).
     * La frecuencia se guarda con el texto de su etiqueta; una desconocida cuenta como mensual.
     */
    private fun avanzar(desde: Date, contrato: ContratoRecurrenteEntity): Date {
        val cal = Calendar.getInstance().apply { time = desde }
        val meses = when (contrato.frecuencia) {
            appContext.getString(R.string.frec_quincenal) -> {
                cal.add(Calendar.DAY_OF_MONTH, 15)
                return cal.time
            }
            appContext.getString(R.string.frec_cada_3_meses) -> 3
            appContext.getString(R.string.frec_anual) -> 12
            else -> 1
        }
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.add(Calendar.MONTH, meses)
        cal.set(Calendar.DAY_OF_MONTH, minOf(contrato.diaVencimiento, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
        return cal.time
    }

    private fun proyectar(
        instancias: List<InstanciaRecurrenteEntity>,
        contratos: List<ContratoRecurrenteEntity>
    ): List<Factura> {
        val porId = contratos.associateBy { it.id }
        return instancias.mapNotNull { ins -> porId[ins.contratoId]?.let { aFactura(ins, it) } }
    }

    private fun aFactura(ins: InstanciaRecurrenteEntity, contrato: ContratoRecurrenteEntity): Factura {
        // tipo guarda el nombre del TipoFactura; uno desconocido usa el ícono genérico.
        val tipo = TipoFactura.entries.firstOrNull { it.name == contrato.tipo } ?: TipoFactura.OTRA
        return Factura(
            nombre = contrato.nombre,
            empresa = contrato.empresa,
            diasParaVencer = diasDesdeHoy(ins.fechaVencimiento),
            monto = if (ins.pagada) ins.montoPagado ?: ins.monto else ins.monto,
            iconRes = tipo.iconRes,
            bgIconRes = tipo.bgIconRes,
            frecuencia = contrato.frecuencia,
            pagada = ins.pagada,
            fechaPago = ins.fechaPago?.let { SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "GT")).format(it) },
            id = ins.id
        )
    }

    /** Días de calendario entre hoy y [fecha]: mañana es 1, ayer es -1. */
    private fun diasDesdeHoy(fecha: Date): Int {
        val hoy = inicioDelDia(Date())
        val dia = inicioDelDia(fecha)
        // Redondear absorbe la hora de diferencia de un cambio de horario.
        return Math.round((dia - hoy) / (24 * 60 * 60 * 1000.0)).toInt()
    }

    private fun inicioDelDia(fecha: Date): Long =
        Calendar.getInstance().apply {
            time = fecha
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun inicioDelMesActual(): Date =
        Calendar.getInstance().apply {
            timeInMillis = inicioDelDia(Date())
            set(Calendar.DAY_OF_MONTH, 1)
        }.time

    companion object {
        @Volatile private var instancia: RecurrentesRepository? = null

        /** Double-checked locking, igual que los demás repositorios; guarda solo el application context. */
        fun getInstance(context: Context): RecurrentesRepository =
            instancia ?: synchronized(this) {
                instancia ?: run {
                    val db = AppDatabase.getInstance(context)
                    RecurrentesRepository(
                        context.applicationContext,
                        db,
                        db.contratoRecurrenteDao(),
                        db.instanciaRecurrenteDao(),
                    ).also { instancia = it }
                }
            }
    }
}
