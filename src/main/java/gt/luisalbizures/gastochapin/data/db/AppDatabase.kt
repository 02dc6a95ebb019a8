/*
 * Defines the app's single Room database: the six entity tables, one accessor for each DAO, and a
 * process-wide instance built lazily on first request. getInstance creates the database through
 * build. build registers a chain of hand-written migrations, so a file at any version from 3 to 9
 * is upgraded step by step to version 10 instead of being wiped. Each migration writes out in SQL
 * the tables, columns and indices Room expects for the entities, because Room checks the opened
 * schema against them. Downgrades are not migrated: the file's tables are dropped and recreated
 * empty.
 */
package gt.luisalbizures.gastochapin.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end of the last migration (9→10). Raising it without adding a
 * matching Migration makes Room fail to open an existing file, because no destructive fallback is
 * set for upgrades. exportSchema = false means no schema JSON is written at build time.
 */
@Database(
    entities = [
        GastoEntity::class,
        ContratoRecurrenteEntity::class,
        InstanciaRecurrenteEntity::class,
        FacturaSatDetalleEntity::class,
        FacturaSatItemEntity::class,
        ComercioEntity::class,
    ],
    version = 10,
    exportSchema = false
)
/**
 * Converters is registered for every entity and DAO in this database. The Date fields of
 * ComercioEntity correspond to INTEGER columns in the migration SQL below.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gastoDao(): GastoDao
    abstract fun contratoRecurrenteDao(): ContratoRecurrenteDao
    abstract fun instanciaRecurrenteDao(): InstanciaRecurrenteDao
    abstract fun facturaSatDetalleDao(): FacturaSatDetalleDao
    abstract fun facturaSatItemDao(): FacturaSatItemDao
    abstract fun comercioDao(): ComercioDao

    companion object {
        private const val DB_NAME = "gastochapin.db"

        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The fast path returns the existing instance without locking. The second null check
         * inside synchronized stops two threads that both saw null from building two databases.
         * applicationContext is passed so the singleton holds no Activity or Service context.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * SQLite allows adding a NOT NULL column only when a default is given, so existing gastos
         * rows receive 'SIN_FACTURA'. The three nullable columns start as NULL.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gastos ADD COLUMN estadoFactura TEXT NOT NULL DEFAULT 'SIN_FACTURA'")
                db.execSQL("ALTER TABLE gastos ADD COLUMN empresa TEXT")
                db.execSQL("ALTER TABLE gastos ADD COLUMN numeroAutorizacionSat TEXT")
                db.execSQL("ALTER TABLE gastos ADD COLUMN fechaEmisionFactura INTEGER")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types, nullability and the primary key must match what Room
                // derives from ContratoRecurrenteEntity, or the schema check Room runs after
                // migrating throws.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `contratos_recurrentes` (
                        `id` TEXT NOT NULL,
                        `nombre` TEXT NOT NULL,
                        `empresa` TEXT NOT NULL,
                        `tipo` TEXT NOT NULL,
                        `monto` REAL NOT NULL,
                        `frecuencia` TEXT NOT NULL,
                        `diaVencimiento` INTEGER NOT NULL,
                        `activo` INTEGER NOT NULL DEFAULT 1,
                        `fechaCreacion` INTEGER NOT NULL,
                        `notas` TEXT,
                        `recordatorio3Dias` INTEGER NOT NULL DEFAULT 1,
                        `recordatorio1Dia` INTEGER NOT NULL DEFAULT 1,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())

                // Each instance row points at a contract through contratoId. ON DELETE CASCADE is
                // declared, so deleting a contract also removes its instances where foreign keys
                // are enforced.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `instancias_recurrentes` (
                        `id` TEXT NOT NULL,
                        `contratoId` TEXT NOT NULL,
                        `fechaVencimiento` INTEGER NOT NULL,
                        `monto` REAL NOT NULL,
                        `pagada` INTEGER NOT NULL DEFAULT 0,
                        `fechaPago` INTEGER,
                        `montoPagado` REAL,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`contratoId`) REFERENCES `contratos_recurrentes`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())

                // The index names follow Room's index_<table>_<column> pattern so they match the
                // indices Room derives from the entity. A different name would fail validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_instancias_recurrentes_contratoId` ON `instancias_recurrentes` (`contratoId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_instancias_recurrentes_fechaVencimiento` ON `instancias_recurrentes` (`fechaVencimiento`)")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both drops use IF EXISTS, so this step also succeeds on a file where either
                // table was never created. Neither table is in the entity list above.
                db.execSQL("DROP TABLE IF EXISTS `pagos_factura`")
                db.execSQL("DROP TABLE IF EXISTS `facturas`")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This table is a child of gastos and is declared with ON DELETE CASCADE on
                // gastoId. Only nine of its columns are NOT NULL; the rest may be left empty.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `facturas_sat_detalle` (
                        `id` TEXT NOT NULL,
                        `gastoId` TEXT NOT NULL,
                        `nitEmisor` TEXT NOT NULL,
                        `nombreEmisor` TEXT NOT NULL,
                        `nombreComercialEmisor` TEXT,
                        `afiliacionIvaEmisor` TEXT,
                        `codigoEstablecimientoEmisor` TEXT,
                        `correoEmisor` TEXT,
                        `direccionEmisor` TEXT,
                        `codigoPostalEmisor` TEXT,
                        `municipioEmisor` TEXT,
                        `departamentoEmisor` TEXT,
                        `paisEmisor` TEXT,
                        `nitReceptor` TEXT,
                        `nombreReceptor` TEXT,
                        `direccionReceptor` TEXT,
                        `codigoPostalReceptor` TEXT,
                        `municipioReceptor` TEXT,
                        `departamentoReceptor` TEXT,
                        `paisReceptor` TEXT,
                        `codigoMoneda` TEXT NOT NULL,
                        `tipoDte` TEXT NOT NULL,
                        `totalIva` REAL,
                        `granTotal` REAL NOT NULL,
                        `nitCertificador` TEXT,
                        `nombreCertificador` TEXT,
                        `numeroAutorizacionUuid` TEXT NOT NULL,
                        `numeroAutorizacionSerie` TEXT,
                        `numeroAutorizacionNumero` TEXT,
                        `fechaHoraCertificacion` INTEGER,
                        `fechaHoraEmision` INTEGER NOT NULL,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`gastoId`) REFERENCES `gastos`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())
                // The index on gastoId is unique, so a second detalle row for the same gasto fails
                // its insert and each gasto has at most one.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_facturas_sat_detalle_gastoId` ON `facturas_sat_detalle` (`gastoId`)")

                // Rows here also hang off gastos, but their gastoId index is not unique, so one
                // gasto can own many item rows.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `facturas_sat_items` (
                        `id` TEXT NOT NULL,
                        `gastoId` TEXT NOT NULL,
                        `numeroLinea` INTEGER NOT NULL,
                        `bienOServicio` TEXT NOT NULL,
                        `cantidad` REAL NOT NULL,
                        `unidadMedida` TEXT,
                        `descripcion` TEXT NOT NULL,
                        `precioUnitario` REAL NOT NULL,
                        `precio` REAL NOT NULL,
                        `descuento` REAL NOT NULL,
                        `total` REAL NOT NULL,
                        `ivaMontoGravable` REAL,
                        `ivaMontoImpuesto` REAL,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`gastoId`) REFERENCES `gastos`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_facturas_sat_items_gastoId` ON `facturas_sat_items` (`gastoId`)")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three columns are nullable, so existing rows get NULL and no default is
                // needed.
                db.execSQL("ALTER TABLE gastos ADD COLUMN fechaImportacion INTEGER")
                db.execSQL("ALTER TABLE gastos ADD COLUMN fechaCreacion INTEGER")
                db.execSQL("ALTER TABLE instancias_recurrentes ADD COLUMN fechaCreacion INTEGER")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `comercios` (
                        `id` TEXT NOT NULL,
                        `nit` TEXT NOT NULL,
                        `nombreFiscal` TEXT NOT NULL,
                        `nombreComercial` TEXT,
                        `nombrePersonalizado` TEXT,
                        `categoriaSugerida` TEXT,
                        `primeraTransaccion` INTEGER NOT NULL,
                        `ultimaTransaccion` INTEGER NOT NULL,
                        `totalAcumulado` REAL NOT NULL,
                        `cantidadTransacciones` INTEGER NOT NULL,
                        `fechaCreacion` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                // SQLite treats NULLs as distinct in a unique index. Two rows with the same nit
                // and a NULL nombreComercial therefore do not conflict; the index blocks
                // duplicates only when nombreComercial is non-null.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_comercios_nit_nombreComercial` ON `comercios` (`nit`, `nombreComercial`)")
                // comercioId is added as a plain nullable column with no foreign key, so deleting
                // from comercios does not touch gastos.
                db.execSQL("ALTER TABLE gastos ADD COLUMN comercioId TEXT")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing gastos keep NULL here.
                db.execSQL("ALTER TABLE gastos ADD COLUMN fechaPresupuesto INTEGER")
            }
        }

        /**
         * Room runs only the migrations a file needs, in sequence: a file at version 6 goes
         * through 6→7, 7→8, 8→9 and 9→10. There is no path from versions 1 or 2 and no fallback
         * for upgrades, so opening such a file throws. A file above version 10 is treated as a
         * downgrade and all its tables are dropped and recreated.
         */
        private fun build(appContext: Context): AppDatabase {
            return Room.databaseBuilder(appContext, AppDatabase::class.java, DB_NAME)
                .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
        }
    }
}
