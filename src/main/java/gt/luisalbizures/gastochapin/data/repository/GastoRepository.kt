package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleDao
import gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleEntity
import gt.luisalbizures.gastochapin.data.db.FacturaSatItemDao
import gt.luisalbizures.gastochapin.data.db.FacturaSatItemEntity
import gt.luisalbizures.gastochapin.data.db.GastoDao
import gt.luisalbizures.gastochapin.data.db.GastoEntity
import gt.luisalbizures.gastochapin.importjson.ImportWrapperV2
import gt.luisalbizures.gastochapin.importjson.construirPaqueteJson
import gt.luisalbizures.gastochapin.importjson.construirWrapperV2
import gt.luisalbizures.gastochapin.model.Categoria
import gt.luisalbizures.gastochapin.model.EstadoFactura
import gt.luisalbizures.gastochapin.model.Gasto
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Repositorio único de Gastos — capa de datos de GastoChapín.
 *
 * Las capas superiores hablan con el Repository en lugar de acceder a los DAOs
 * directamente; aquí se hace la conversión entre [GastoEntity] y [Gasto].
 *
 * ## Singleton
 * Solo debe existir una instancia del Repository en toda la app.
 * [getInstance] garantiza esto usando **Double-Checked Locking** con @Volatile:
 *   1. Primera verificación sin lock → rápida en el caso común (ya existe).
 *   2. synchronized → una sola instancia aunque varios hilos lo llamen al mismo tiempo.
 *   3. Segunda verificación dentro del lock → evita doble creación entre hilos.
 * @Volatile garantiza que el cambio de instancia sea visible en todos los hilos inmediatamente.
 */
class GastoRepository private constructor(
    private val dao:       GastoDao,
    private val detalleDao: FacturaSatDetalleDao,
    private val itemDao:    FacturaSatItemDao,
    private val comercioRepo: ComercioRepository,
) {

    /** Observa todos los gastos como Flow de dominio. */
    fun observarTodos(): Flow<List<Gasto>> = dao.observarTodos().map { lista ->
        lista.map { it.toGasto() }
    }

    /** Observa gastos filtrados por categoría. */
    fun observarPorCategoria(categoria: Categoria): Flow<List<Gasto>> =
        dao.observarPorCategoria(categoria.name).map { lista ->
            lista.map { it.toGasto() }
        }

    /** Guarda un gasto/ingreso. Si [Gasto.fechaCreacion] es nulo, usa el ahora. */
    suspend fun insertar(gasto: Gasto) {
        dao.insertar(gasto.conFechaCreacion().toEntity())
    }

    /** Actualiza todos los campos de un registro usando su id. */
    suspend fun actualizar(gasto: Gasto) {
        // Unlike insertar, the creation date is written exactly as given, including null.
        dao.actualizar(gasto.toEntity())
    }

    /**
     * An existing creation date is kept, so importing or re-inserting does not reset it.
     */
    private fun Gasto.conFechaCreacion(): Gasto =
        if (fechaCreacion != null) this else copy(fechaCreacion = Date())

    /** Elimina el gasto y su foto del almacenamiento interno si existe. */
    suspend fun eliminar(gasto: Gasto) {
        // The row is removed before the photo. A failed file delete is swallowed, so the row is
        // still gone even if the file remains.
        dao.eliminarPorId(gasto.id)
        gasto.fotoPath?.let { path ->
            withContext(Dispatchers.IO) { runCatching { File(path).delete() } }
        }
    }

    /**
     * insertados plus duplicados always equals the size of the input list.
     */
    data class ImportResultado(val insertados: Int, val duplicados: Int)

    /**
     * Inserta los gastos omitiendo aquellos cuyo [Gasto.numeroAutorizacionSat]
     * ya existe en la base de datos. Los registros sin número SAT siempre se insertan.
     */
    suspend fun importarLista(gastos: List<Gasto>): ImportResultado {
        /**
         * Duplicates are checked only against numbers already stored. Two entries in the same list
         * with the same SAT number both count as new and are both inserted.
         */
        val numerosExistentes = dao.numerosSatExistentes().toSet()
        /**
         * Entries without a SAT number never match, so they always land in nuevos.
         */
        val (duplicados, nuevos) = gastos.partition { g ->
            g.numeroAutorizacionSat != null && numerosExistentes.contains(g.numeroAutorizacionSat)
        }
        if (nuevos.isNotEmpty()) {
            dao.insertarVarios(nuevos.map { it.conFechaCreacion().toEntity() })
        }
        return ImportResultado(insertados = nuevos.size, duplicados = duplicados.size)
    }

    /**
     * Data class para importar un gasto SAT completo con sus detalles fiscales e ítems.
     */
    data class ImportPaqueteSat(
        val gasto:   Gasto,
        val detalle: FacturaSatDetalleEntity,
        val items:   List<FacturaSatItemEntity>
    )

    /**
     * Versión para facturas SAT: inserta el gasto, la cabecera fiscal e ítems,
     * y vincula el gasto con el comercio (emisor de la factura).
     * Deduplicación por [Gasto.numeroAutorizacionSat].
     */
    suspend fun importarPaquetesSat(paquetes: List<ImportPaqueteSat>): ImportResultado {
        val numerosExistentes = dao.numerosSatExistentes().toSet()
        /**
         * Same rule as importarLista: matching is against stored numbers only, not between
         * packages in this list.
         */
        val (duplicados, nuevos) = paquetes.partition { p ->
            p.gasto.numeroAutorizacionSat != null &&
                    numerosExistentes.contains(p.gasto.numeroAutorizacionSat)
        }
        /**
         * Each package is written with separate calls and no shared transaction. If one fails
         * partway, earlier packages stay stored and no result is returned.
         */
        for (p in nuevos) {
            // The comercio is resolved before the insert so the stored gasto already carries
            // comercioId. It is keyed by the emitter NIT from the fiscal header.
            val comercio  = comercioRepo.obtenerOCrear(
                nit          = p.detalle.nitEmisor,
                nombreFiscal = p.detalle.nombreEmisor,
                nombreComercial = p.detalle.nombreComercialEmisor
            )
            val gasto = p.gasto.copy(comercioId = comercio.id)
            dao.insertar(gasto.conFechaCreacion().toEntity())
            // The header and items are inserted as given. Their gasto link comes from the package,
            // not from the copied gasto.
            detalleDao.insertar(p.detalle)
            if (p.items.isNotEmpty()) itemDao.insertarVarios(p.items)
            // Metrics grow once per inserted package, using the gasto amount and date.
            comercioRepo.actualizarMetricas(comercio.id, gasto.monto, gasto.fecha)
        }
        return ImportResultado(insertados = nuevos.size, duplicados = duplicados.size)
    }

    /**
     * Migración retroactiva: para gastos con factura que aún no tienen comercio,
     * busca la cabecera SAT del gasto y crea/vincula el comercio.
     * Retorna cuántos gastos fueron actualizados.
     */
    suspend fun backfillComercios(): Int {
        val gastos = dao.obtenerConFacturaSinComercio()
        if (gastos.isEmpty()) return 0
        var migrados = 0
        for (entity in gastos) {
            // A gasto without a fiscal header is skipped and not counted. It stays without a
            // comercio and is fetched again on the next run.
            val detalle = detalleDao.obtenerPorGasto(entity.id) ?: continue
            val comercio = comercioRepo.obtenerOCrear(
                nit = detalle.nitEmisor, nombreFiscal = detalle.nombreEmisor,
                nombreComercial = detalle.nombreComercialEmisor
            )
            dao.actualizarComercioId(entity.id, comercio.id)
            // Metrics are added here too. Gastos already linked are not selected again, so they
            // are not counted twice.
            comercioRepo.actualizarMetricas(comercio.id, entity.monto, entity.fecha)
            migrados++
        }
        return migrados
    }

    /**
     * Exporta los gastos con factura registrada como un wrapper JSON V2.
     * Solo se incluyen los gastos que tienen cabecera fiscal SAT, junto con sus ítems.
     */
    suspend fun exportarTodoComoJson(): ExportResultado {
        val entities = dao.obtenerConFactura()
        val paquetes = entities.mapNotNull { entity ->
            val fiscal = detalleDao.obtenerPorGasto(entity.id) ?: return@mapNotNull null
            val items  = itemDao.obtenerPorGasto(entity.id)
            construirPaqueteJson(entity.toGasto(), fiscal, items)
        }
        val wrapper = construirWrapperV2(paquetes)
        val json    = jsonExporter.encodeToString(ImportWrapperV2.serializer(), wrapper)
        return ExportResultado(cantidad = paquetes.size, contenidoJson = json)
    }

    data class ExportResultado(val cantidad: Int, val contenidoJson: String)

    /** Inserta datos de ejemplo solo si la BD está vacía. */
    suspend fun sembrarSiEstaVacio() {
        /**
         * Seeding happens only on an empty table. Ids are random UUIDs, so a later reseed gives
         * new ids.
         */
        if (dao.contar() > 0) return
        dao.insertarVarios(seedGastos())
    }

    // Fecha dentro del año 2026 para las transacciones de ejemplo.
    private fun fechaSembrada(mes: Int, dia: Int, hora: Int, minuto: Int): Date =
        Calendar.getInstance().apply {
            set(2026, mes - 1, dia, hora, minuto, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    // Datos de ejemplo que cubren varias categorías y métodos de pago.
    private fun seedGastos() = listOf(
        GastoEntity(UUID.randomUUID().toString(),  45.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 15, 14, 30), Categoria.ALIMENTACION.name, "Pollo asado en el mercado",        "Efectivo"),
        GastoEntity(UUID.randomUUID().toString(),   8.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 15,  8, 15), Categoria.TRANSPORTE.name,   "Pasaje bus a la capital",         "Efectivo"),
        GastoEntity(UUID.randomUUID().toString(), 185.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 14, 10,  0), Categoria.SERVICIOS.name,    "EEGSA \u2013 Luz del mes",        "Tarjeta"),
        GastoEntity(UUID.randomUUID().toString(),  22.5,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 14, 13, 45), Categoria.ALIMENTACION.name, "Tortillas y frijoles",            "Efectivo"),
        GastoEntity(UUID.randomUUID().toString(), 800.0,  Gasto.Tipo.INGRESO.name,
            fechaSembrada(4, 13,  9,  0), Categoria.REMESAS.name,      "Remesa recibida de EE.UU.",       "Transferencia"),
        GastoEntity(UUID.randomUUID().toString(), 120.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 13, 19,  0), Categoria.ENTRETENIM.name,   "Cine con familia",                "Tarjeta"),
        GastoEntity(UUID.randomUUID().toString(),  65.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 12, 11, 30), Categoria.SALUD.name,        "Farmacia Cruz Verde",             "Efectivo"),
        GastoEntity(UUID.randomUUID().toString(),  35.0,  Gasto.Tipo.GASTO.name,
            fechaSembrada(4, 12,  7, 45), Categoria.TRANSPORTE.name,   "Uber al trabajo",                 "Tarjeta"),
    )

    /**
     * Convierte un [GastoEntity] (capa de datos) a [Gasto] (capa de dominio).
     * Una categoría desconocida se convierte en [Categoria.OTROS].
     */
    fun GastoEntity.toGasto() = Gasto(
        monto          = monto,
        tipo           = Gasto.Tipo.valueOf(tipo),
        fecha          = fecha,
        categoria      = runCatching { Categoria.valueOf(categoria) }.getOrDefault(Categoria.OTROS),
        nota           = nota,
        metodoPago     = metodoPago,
        id             = id,
        fotoPath       = fotoPath,
        estadoFactura  = EstadoFactura.desdeCodigo(estadoFactura),
        empresa        = empresa,
        numeroAutorizacionSat = numeroAutorizacionSat,
        fechaEmisionFactura   = fechaEmisionFactura,
        fechaImportacion      = fechaImportacion,
        fechaCreacion         = fechaCreacion,
        comercioId            = comercioId,
        fechaPresupuesto      = fechaPresupuesto
    )

    /**
     * Convierte un [Gasto] (dominio) a [GastoEntity] (datos).
     */
    private fun Gasto.toEntity() = GastoEntity(
        id             = id,
        monto          = monto,
        tipo           = tipo.name,
        fecha          = fecha,
        categoria      = categoria.name,
        nota           = nota,
        metodoPago     = metodoPago,
        fotoPath       = fotoPath,
        estadoFactura         = estadoFactura.codigo,
        empresa               = empresa,
        numeroAutorizacionSat = numeroAutorizacionSat,
        fechaEmisionFactura   = fechaEmisionFactura,
        fechaImportacion      = fechaImportacion,
        fechaCreacion         = fechaCreacion,
        comercioId            = comercioId,
        fechaPresupuesto      = fechaPresupuesto
    )

    /**
     * encodeDefaults makes fields that hold their default value still appear in the export, so
     * every entry has the same keys.
     */
    companion object {
        // @Volatile makes a write from one thread visible to the unlocked read in getInstance on
        // other threads.
        @Volatile private var instancia: GastoRepository? = null

        // Serializador usado para exportar el wrapper v2
        private val jsonExporter = Json { prettyPrint = true; encodeDefaults = true }

        /**
         * Devuelve la instancia única del Repository.
         *
         * Double-Checked Locking:
         *   - Lectura sin lock: si ya existe, la devuelve sin costo de sincronización.
         *   - synchronized: si no existe, un solo hilo entra al bloque.
         *   - Re-lectura: otro hilo pudo haberlo creado mientras esperábamos el lock.
         */
        fun getInstance(context: Context): GastoRepository =
            instancia ?: synchronized(this) {
                // This second read catches an instance that another thread created while this one
                // was waiting for the lock.
                instancia ?: run {
                    // Both dependencies come from their own singletons, so every repository shares
                    // the same database and ComercioRepository.
                    val db = AppDatabase.getInstance(context)
                    GastoRepository(
                        db.gastoDao(),
                        db.facturaSatDetalleDao(),
                        db.facturaSatItemDao(),
                        ComercioRepository.getInstance(context),
                    )
                        .also { instancia = it }
                }
            }
    }
}
