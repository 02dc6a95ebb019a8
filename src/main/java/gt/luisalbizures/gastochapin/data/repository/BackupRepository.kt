package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import androidx.room.withTransaction
import gt.luisalbizures.gastochapin.data.db.AppDatabase
import gt.luisalbizures.gastochapin.importjson.BackupVersionProbe
import gt.luisalbizures.gastochapin.importjson.BackupWrapperV3
import gt.luisalbizures.gastochapin.importjson.toBackup
import gt.luisalbizures.gastochapin.importjson.toEntity
import gt.luisalbizures.gastochapin.importjson.toPerfil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Orquesta el import/export del backup completo (formato v3, [BackupWrapperV3]).
 *
 * A diferencia del v2 solo-SAT, este lee TODO: perfil, gastos manuales,
 * contratos, instancias, facturas SAT completas y el catálogo de comercios.
 *
 * En import reemplazamos todo en una transacción Room:
 * o entra el backup completo, o no entra nada y la DB queda como estaba.
 */
class BackupRepository private constructor(
    private val db: AppDatabase,
    private val perfilRepo: PerfilRepository
) {

    data class ExportResultado(
        val cantidadGastos: Int,
        val cantidadContratos: Int,
        val cantidadInstancias: Int,
        val cantidadFacturasSat: Int,
        val cantidadComercios: Int,
        val contenidoJson: String
    )

    data class ImportResultado(
        val restaurado: Boolean,
        val mensaje: String,
        val cantidadGastos: Int = 0,
        val cantidadContratos: Int = 0,
        val cantidadInstancias: Int = 0,
        val cantidadFacturasSat: Int = 0,
        val cantidadComercios: Int = 0
    )

    /** Toma snapshot completo de todas las tablas y lo serializa al wrapper v3. */
    suspend fun exportarBackupCompleto(): ExportResultado {
        /**
         * `first()` takes only the current profile value and does not keep collecting the flow.
         */
        val perfil = perfilRepo.perfil.first()

        val gastos      = db.gastoDao().obtenerTodosSync()
        val contratos   = db.contratoRecurrenteDao().obtenerTodosSync()
        val instancias  = db.instanciaRecurrenteDao().obtenerTodasSync()
        val detalles    = db.facturaSatDetalleDao().obtenerTodosSync()
        val items       = db.facturaSatItemDao().obtenerTodosSync()
        val comercios   = db.comercioDao().obtenerTodosSync()

        val wrapper = BackupWrapperV3(
            version             = 3,
            tipo                = TIPO_BACKUP,
            exportadoEn         = isoNow(),
            origen              = "GastoChapin app",
            perfil              = perfil.toBackup(),
            gastos              = gastos.map { it.toBackup() },
            contratos           = contratos.map { it.toBackup() },
            instancias          = instancias.map { it.toBackup() },
            facturasSatDetalle  = detalles.map { it.toBackup() },
            facturasSatItems    = items.map { it.toBackup() },
            comercios           = comercios.map { it.toBackup() }
        )

        return ExportResultado(
            cantidadGastos      = gastos.size,
            cantidadContratos   = contratos.size,
            cantidadInstancias  = instancias.size,
            cantidadFacturasSat = detalles.size,
            cantidadComercios   = comercios.size,
            contenidoJson       = jsonExporter.encodeToString(BackupWrapperV3.serializer(), wrapper)
        )
    }

    /**
     * Restaura un backup completo desde un texto JSON. Devuelve un
     * [ImportResultado] con mensaje apto para mostrar al usuario.
     *
     * Rechaza (sin tocar la data): JSON corrupto, v1, v2, o tipo inválido.
     * Si el backup es válido pero falla la inserción, el rollback de Room
     * preserva la data local anterior.
     */
    suspend fun importarBackupCompleto(json: String): ImportResultado {

        // 1) Probe barato: distinguir v1 / v2 / v3 / corrupto antes de la
        //    deserialización completa, para mensajes claros.
        val probe = runCatching {
            // Because `ignoreUnknownKeys` is on, the probe parses a full backup while reading only
            // its version and type fields. It returns null only for text that cannot be parsed at
            // all.
            jsonExporter.decodeFromString(BackupVersionProbe.serializer(), json)
        }.getOrNull()

        if (probe == null) {
            return ImportResultado(
                restaurado = false,
                mensaje = "El archivo no es un JSON válido."
            )
        }
        // v1 files are recognized by `schemaVersion`, so this check runs before the `version`
        // checks.
        if (probe.schemaVersion == 1) {
            return ImportResultado(
                restaurado = false,
                mensaje = "Este archivo es del formato v1 (legacy). Ya no se soporta."
            )
        }
        if (probe.version == 2) {
            return ImportResultado(
                restaurado = false,
                mensaje = "Este archivo es de import de facturas SAT (v2), no un backup completo. Usá Más → Importar facturas SAT."
            )
        }
        // Any `version` other than 3 lands here, including values newer than 3.
        if (probe.version != 3) {
            return ImportResultado(
                restaurado = false,
                mensaje = "Este archivo no parece ser un backup completo de GastoChapín."
            )
        }
        // A `version` of 3 is not enough. The file must also carry the exact `tipo` string written
        // by export.
        if (probe.tipo != BackupRepository.TIPO_BACKUP) {
            return ImportResultado(
                restaurado = false,
                mensaje = "El archivo declara version 3 pero no es del tipo ${BackupRepository.TIPO_BACKUP}."
            )
        }

        // 2) Deserialización completa del wrapper v3.
        val wrapper = runCatching {
            // This second parse reads the whole wrapper, so an invalid body is reported separately
            // from an invalid header.
            jsonExporter.decodeFromString(BackupWrapperV3.serializer(), json)
        }.getOrNull()

        if (wrapper == null) {
            return ImportResultado(
                restaurado = false,
                mensaje = "El archivo dice ser v3 pero su estructura no se pudo leer. ¿Está corrupto?"
            )
        }

        // 3) Reemplazo atómico: TODO el contenido anterior de las tablas
        //    de usuario se borra y se inserta el del backup dentro de UNA
        //    transacción. Si algo falla adentro, Room hace rollback y la
        //    data vieja queda intacta.
        try {
            db.withTransaction {
                // Tables are cleared with items before detalles and instancias before contratos,
                // and the inserts below run in the reverse order, so each of these child tables is
                // empty before its partner is cleared and filled only after it.
                db.facturaSatItemDao().eliminarTodos()
                db.facturaSatDetalleDao().eliminarTodos()
                db.instanciaRecurrenteDao().eliminarTodas()
                db.contratoRecurrenteDao().eliminarTodos()
                db.gastoDao().eliminarTodos()
                db.comercioDao().eliminarTodos()

                // Empty lists skip the insert. The table was already cleared above, so an empty
                // section in the backup leaves that table empty rather than keeping the old rows.
                if (wrapper.comercios.isNotEmpty())
                    db.comercioDao().insertarVarios(wrapper.comercios.map { it.toEntity() })
                if (wrapper.gastos.isNotEmpty())
                    db.gastoDao().insertarVarios(wrapper.gastos.map { it.toEntity() })
                if (wrapper.contratos.isNotEmpty())
                    db.contratoRecurrenteDao().insertarVarios(wrapper.contratos.map { it.toEntity() })
                if (wrapper.instancias.isNotEmpty())
                    db.instanciaRecurrenteDao().insertarVarias(wrapper.instancias.map { it.toEntity() })
                if (wrapper.facturasSatDetalle.isNotEmpty())
                    db.facturaSatDetalleDao().insertarVarios(wrapper.facturasSatDetalle.map { it.toEntity() })
                if (wrapper.facturasSatItems.isNotEmpty())
                    db.facturaSatItemDao().insertarVarios(wrapper.facturasSatItems.map { it.toEntity() })
            }
        } catch (e: Throwable) {
            return ImportResultado(
                restaurado = false,
                mensaje = "Falló la restauración: ${e.message ?: "error desconocido"}. " +
                        "Tu data anterior se conservó intacta."
            )
        }

        // 4) Perfil, aparte de la transacción anterior. Si esto falla, los
        //    datos ya quedaron restaurados y solo se avisa del perfil.
        runCatching {
            // The profile is saved outside the transaction, so a failure here cannot roll back the
            // tables already restored. The `return` inside the inline `onFailure` leaves the
            // function with `restaurado = true`.
            perfilRepo.guardar(wrapper.perfil.toPerfil())
        }.onFailure { e ->
            return ImportResultado(
                restaurado          = true,
                mensaje             = "Datos restaurados, pero falló el perfil: ${e.message}. " +
                        "Reentrá tu nombre y moneda en Editar perfil.",
                cantidadGastos      = wrapper.gastos.size,
                cantidadContratos   = wrapper.contratos.size,
                cantidadInstancias  = wrapper.instancias.size,
                cantidadFacturasSat = wrapper.facturasSatDetalle.size,
                cantidadComercios   = wrapper.comercios.size
            )
        }

        return ImportResultado(
            restaurado          = true,
            mensaje             = "¡Listo! Tu backup se restauró completo.",
            cantidadGastos      = wrapper.gastos.size,
            cantidadContratos   = wrapper.contratos.size,
            cantidadInstancias  = wrapper.instancias.size,
            cantidadFacturasSat = wrapper.facturasSatDetalle.size,
            cantidadComercios   = wrapper.comercios.size
        )
    }

    private fun isoNow(): String {
        // A new formatter is built on every call because `SimpleDateFormat` keeps mutable state.
        // `XXX` writes the offset as "-06:00", or "Z" for UTC. `Locale.US` keeps the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return fmt.format(Date())
    }

    companion object {
        const val TIPO_BACKUP = "BACKUP_COMPLETO"

        private val jsonExporter = Json {
            prettyPrint = true
            // Unknown keys are skipped on read, and `encodeDefaults` writes properties that still
            // hold their default values, so every field appears in the exported file.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        @Volatile private var INSTANCE: BackupRepository? = null

        fun getInstance(context: Context): BackupRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BackupRepository(
                    db         = AppDatabase.getInstance(context.applicationContext),
                    perfilRepo = PerfilRepository.getInstance(context)
                ).also { INSTANCE = it }
            }
    }
}
