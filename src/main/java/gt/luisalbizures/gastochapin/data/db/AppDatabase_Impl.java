/*
 * Sets up and checks the SQLite schema for six expense-tracking tables through Room's open helper,
 * and hands out one lazily built DAO per table. createOpenHelper wraps a RoomOpenHelper delegate
 * at schema version 10. Its callbacks create or drop every table, turn on foreign keys and start
 * change tracking when a connection opens, and compare the live tables against the expected
 * column, key and index sets. createInvalidationTracker names the same six tables so observers of
 * DAO queries hear about writes, and clearAllTables empties them all in one transaction. The six
 * DAO getters share this instance as their lock.
 */
package gt.luisalbizures.gastochapin.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and is set at most once by its getter under the instance lock. It
  // is volatile so that a thread on the getter's unlocked fast path sees a fully built DAO once
  // another thread has published it.
  private volatile GastoDao _gastoDao;

  private volatile ContratoRecurrenteDao _contratoRecurrenteDao;

  private volatile InstanciaRecurrenteDao _instanciaRecurrenteDao;

  private volatile FacturaSatDetalleDao _facturaSatDetalleDao;

  private volatile FacturaSatItemDao _facturaSatItemDao;

  private volatile ComercioDao _comercioDao;

  // Returns the helper that opens the database file. The helper routes creation, opening,
  // migration hooks and schema validation to the anonymous delegate below. It takes the file name
  // and helper factory from the configuration Room passes in.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries schema version 10. The first string passed after the delegate must
    // equal the value that createAllTables writes into room_master_table, or an existing database
    // fails the identity check. A table change therefore has to keep the version, the strings and
    // the SQL below in step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      // Creates every table and index with IF NOT EXISTS, so running it on a database that already
      // has some of them does not fail. Parent tables (gastos, contratos_recurrentes) are created
      // before the tables whose foreign keys point at them.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The primary key is a TEXT id, not an autoincrement integer, so callers must supply
        // unique ids. comercioId is a plain nullable column with no foreign key, so deleting a
        // comercios row leaves any gastos rows that name it unchanged.
        db.execSQL("CREATE TABLE IF NOT EXISTS `gastos` (`id` TEXT NOT NULL, `monto` REAL NOT NULL, `tipo` TEXT NOT NULL, `fecha` INTEGER NOT NULL, `categoria` TEXT NOT NULL, `nota` TEXT, `metodoPago` TEXT NOT NULL, `fotoPath` TEXT, `estadoFactura` TEXT NOT NULL, `empresa` TEXT, `numeroAutorizacionSat` TEXT, `fechaEmisionFactura` INTEGER, `fechaImportacion` INTEGER, `fechaCreacion` INTEGER, `comercioId` TEXT, `fechaPresupuesto` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `contratos_recurrentes` (`id` TEXT NOT NULL, `nombre` TEXT NOT NULL, `empresa` TEXT NOT NULL, `tipo` TEXT NOT NULL, `monto` REAL NOT NULL, `frecuencia` TEXT NOT NULL, `diaVencimiento` INTEGER NOT NULL, `activo` INTEGER NOT NULL, `fechaCreacion` INTEGER NOT NULL, `notas` TEXT, `recordatorio3Dias` INTEGER NOT NULL, `recordatorio1Dia` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Each instance row must name an existing contract while foreign keys are on. ON DELETE
        // CASCADE removes all of a contract's instances when the contract row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `instancias_recurrentes` (`id` TEXT NOT NULL, `contratoId` TEXT NOT NULL, `fechaVencimiento` INTEGER NOT NULL, `monto` REAL NOT NULL, `pagada` INTEGER NOT NULL, `fechaPago` INTEGER, `montoPagado` REAL, `fechaCreacion` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`contratoId`) REFERENCES `contratos_recurrentes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Non-unique indexes on contratoId and fechaVencimiento speed lookups by contract and by
        // due date, and they let the cascade find child rows without a full scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_instancias_recurrentes_contratoId` ON `instancias_recurrentes` (`contratoId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_instancias_recurrentes_fechaVencimiento` ON `instancias_recurrentes` (`fechaVencimiento`)");
        // Detail rows hang off a gasto and cascade away when that gasto is deleted. Only the
        // issuer NIT and name, currency, document type, grand total, authorization UUID and
        // emission time are NOT NULL; the other fields may be absent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `facturas_sat_detalle` (`id` TEXT NOT NULL, `gastoId` TEXT NOT NULL, `nitEmisor` TEXT NOT NULL, `nombreEmisor` TEXT NOT NULL, `nombreComercialEmisor` TEXT, `afiliacionIvaEmisor` TEXT, `codigoEstablecimientoEmisor` TEXT, `correoEmisor` TEXT, `direccionEmisor` TEXT, `codigoPostalEmisor` TEXT, `municipioEmisor` TEXT, `departamentoEmisor` TEXT, `paisEmisor` TEXT, `nitReceptor` TEXT, `nombreReceptor` TEXT, `direccionReceptor` TEXT, `codigoPostalReceptor` TEXT, `municipioReceptor` TEXT, `departamentoReceptor` TEXT, `paisReceptor` TEXT, `codigoMoneda` TEXT NOT NULL, `tipoDte` TEXT NOT NULL, `totalIva` REAL, `granTotal` REAL NOT NULL, `nitCertificador` TEXT, `nombreCertificador` TEXT, `numeroAutorizacionUuid` TEXT NOT NULL, `numeroAutorizacionSerie` TEXT, `numeroAutorizacionNumero` TEXT, `fechaHoraCertificacion` INTEGER, `fechaHoraEmision` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`gastoId`) REFERENCES `gastos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Because the index is UNIQUE, a gasto can have at most one detail row. Inserting a second
        // row with the same gastoId violates the index unless the DAO's conflict strategy replaces
        // or ignores it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_facturas_sat_detalle_gastoId` ON `facturas_sat_detalle` (`gastoId`)");
        // Item rows also cascade with their gasto. Unlike the detail table, any number of items
        // may share one gastoId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `facturas_sat_items` (`id` TEXT NOT NULL, `gastoId` TEXT NOT NULL, `numeroLinea` INTEGER NOT NULL, `bienOServicio` TEXT NOT NULL, `cantidad` REAL NOT NULL, `unidadMedida` TEXT, `descripcion` TEXT NOT NULL, `precioUnitario` REAL NOT NULL, `precio` REAL NOT NULL, `descuento` REAL NOT NULL, `total` REAL NOT NULL, `ivaMontoGravable` REAL, `ivaMontoImpuesto` REAL, PRIMARY KEY(`id`), FOREIGN KEY(`gastoId`) REFERENCES `gastos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_facturas_sat_items_gastoId` ON `facturas_sat_items` (`gastoId`)");
        // comercios has no foreign keys, so its rows live independently of gastos. The accumulated
        // total and transaction count are stored columns, not derived on read.
        db.execSQL("CREATE TABLE IF NOT EXISTS `comercios` (`id` TEXT NOT NULL, `nit` TEXT NOT NULL, `nombreFiscal` TEXT NOT NULL, `nombreComercial` TEXT, `nombrePersonalizado` TEXT, `categoriaSugerida` TEXT, `primeraTransaccion` INTEGER NOT NULL, `ultimaTransaccion` INTEGER NOT NULL, `totalAcumulado` REAL NOT NULL, `cantidadTransacciones` INTEGER NOT NULL, `fechaCreacion` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // SQLite treats NULLs as distinct in a unique index. Two rows with nit "123" and
        // nombreComercial "X" collide, but two rows with nit "123" and a NULL nombreComercial are
        // both accepted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_comercios_nit_nombreComercial` ON `comercios` (`nit`, `nombreComercial`)");
        // room_master_table holds the identity string that is checked on later opens. The fixed id
        // 42 together with INSERT OR REPLACE keeps exactly one row in it.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b8f1f52525407a42a1f47036a9c5aba')");
      }

      // Drops the six entity tables, then tells each registered callback that a destructive
      // migration happened. room_master_table is not dropped here.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `gastos`");
        db.execSQL("DROP TABLE IF EXISTS `contratos_recurrentes`");
        db.execSQL("DROP TABLE IF EXISTS `instancias_recurrentes`");
        db.execSQL("DROP TABLE IF EXISTS `facturas_sat_detalle`");
        db.execSQL("DROP TABLE IF EXISTS `facturas_sat_items`");
        db.execSQL("DROP TABLE IF EXISTS `comercios`");
        // The callback list is read once into a local, and a null list simply skips the
        // notifications. onCreate and onOpen below follow the same pattern.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new database and only forwards the event, so
      // callbacks can seed rows into tables that already exist.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // The order matters. The connection is stored first so the base class can use it, then
      // foreign keys are enabled, then invalidation tracking is set up, and user callbacks run
      // last. That way, anything a callback writes is cascaded and observed.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // SQLite keeps this setting per connection and starts with it off. Without it, the ON
        // DELETE CASCADE clauses on the three child tables would not fire and orphan rows would
        // remain.
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before any migration step and clears FTS sync triggers through DBUtil.
      // createAllTables defines no FTS tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after a migration, because onValidateSchema is the check that follows.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table (columns, foreign keys, indexes), reads the
      // actual one with TableInfo.read and compares them. The first mismatch returns a failure
      // naming the table and entity and showing both versions. The result is valid only when all
      // six tables match, checked in the same order they are created.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each column entry gives the name, the SQLite affinity, whether it is NOT NULL, its
        // primary-key position (1 for id, 0 for every other column) and no default value. The map
        // capacity equals the number of columns, here 16.
        final HashMap<String, TableInfo.Column> _columnsGastos = new HashMap<String, TableInfo.Column>(16);
        _columnsGastos.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("categoria", new TableInfo.Column("categoria", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("nota", new TableInfo.Column("nota", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("metodoPago", new TableInfo.Column("metodoPago", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fotoPath", new TableInfo.Column("fotoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("estadoFactura", new TableInfo.Column("estadoFactura", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("empresa", new TableInfo.Column("empresa", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("numeroAutorizacionSat", new TableInfo.Column("numeroAutorizacionSat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fechaEmisionFactura", new TableInfo.Column("fechaEmisionFactura", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fechaImportacion", new TableInfo.Column("fechaImportacion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("comercioId", new TableInfo.Column("comercioId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGastos.put("fechaPresupuesto", new TableInfo.Column("fechaPresupuesto", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // gastos is expected to have no foreign keys and no indexes, matching the bare CREATE
        // TABLE above. Adding either there without updating these sets makes validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGastos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGastos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGastos = new TableInfo("gastos", _columnsGastos, _foreignKeysGastos, _indicesGastos);
        final TableInfo _existingGastos = TableInfo.read(db, "gastos");
        // Returning here means later tables are not checked at all, so a report names only the
        // first mismatched table.
        if (!_infoGastos.equals(_existingGastos)) {
          return new RoomOpenHelper.ValidationResult(false, "gastos(gt.luisalbizures.gastochapin.data.db.GastoEntity).\n"
                  + " Expected:\n" + _infoGastos + "\n"
                  + " Found:\n" + _existingGastos);
        }
        final HashMap<String, TableInfo.Column> _columnsContratosRecurrentes = new HashMap<String, TableInfo.Column>(12);
        _columnsContratosRecurrentes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("empresa", new TableInfo.Column("empresa", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("frecuencia", new TableInfo.Column("frecuencia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("diaVencimiento", new TableInfo.Column("diaVencimiento", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("activo", new TableInfo.Column("activo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("notas", new TableInfo.Column("notas", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("recordatorio3Dias", new TableInfo.Column("recordatorio3Dias", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContratosRecurrentes.put("recordatorio1Dia", new TableInfo.Column("recordatorio1Dia", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContratosRecurrentes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContratosRecurrentes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContratosRecurrentes = new TableInfo("contratos_recurrentes", _columnsContratosRecurrentes, _foreignKeysContratosRecurrentes, _indicesContratosRecurrentes);
        final TableInfo _existingContratosRecurrentes = TableInfo.read(db, "contratos_recurrentes");
        if (!_infoContratosRecurrentes.equals(_existingContratosRecurrentes)) {
          return new RoomOpenHelper.ValidationResult(false, "contratos_recurrentes(gt.luisalbizures.gastochapin.data.db.ContratoRecurrenteEntity).\n"
                  + " Expected:\n" + _infoContratosRecurrentes + "\n"
                  + " Found:\n" + _existingContratosRecurrentes);
        }
        final HashMap<String, TableInfo.Column> _columnsInstanciasRecurrentes = new HashMap<String, TableInfo.Column>(8);
        _columnsInstanciasRecurrentes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("contratoId", new TableInfo.Column("contratoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("fechaVencimiento", new TableInfo.Column("fechaVencimiento", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("pagada", new TableInfo.Column("pagada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("fechaPago", new TableInfo.Column("fechaPago", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("montoPagado", new TableInfo.Column("montoPagado", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanciasRecurrentes.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInstanciasRecurrentes = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the local and referenced columns. They must mirror the FOREIGN KEY clause in the
        // instancias_recurrentes CREATE statement exactly.
        _foreignKeysInstanciasRecurrentes.add(new TableInfo.ForeignKey("contratos_recurrentes", "CASCADE", "NO ACTION", Arrays.asList("contratoId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesInstanciasRecurrentes = new HashSet<TableInfo.Index>(2);
        // The false flag marks the index as non-unique, and the ASC list gives one sort order per
        // column, matching the two CREATE INDEX statements.
        _indicesInstanciasRecurrentes.add(new TableInfo.Index("index_instancias_recurrentes_contratoId", false, Arrays.asList("contratoId"), Arrays.asList("ASC")));
        _indicesInstanciasRecurrentes.add(new TableInfo.Index("index_instancias_recurrentes_fechaVencimiento", false, Arrays.asList("fechaVencimiento"), Arrays.asList("ASC")));
        final TableInfo _infoInstanciasRecurrentes = new TableInfo("instancias_recurrentes", _columnsInstanciasRecurrentes, _foreignKeysInstanciasRecurrentes, _indicesInstanciasRecurrentes);
        final TableInfo _existingInstanciasRecurrentes = TableInfo.read(db, "instancias_recurrentes");
        if (!_infoInstanciasRecurrentes.equals(_existingInstanciasRecurrentes)) {
          return new RoomOpenHelper.ValidationResult(false, "instancias_recurrentes(gt.luisalbizures.gastochapin.data.db.InstanciaRecurrenteEntity).\n"
                  + " Expected:\n" + _infoInstanciasRecurrentes + "\n"
                  + " Found:\n" + _existingInstanciasRecurrentes);
        }
        final HashMap<String, TableInfo.Column> _columnsFacturasSatDetalle = new HashMap<String, TableInfo.Column>(31);
        _columnsFacturasSatDetalle.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("gastoId", new TableInfo.Column("gastoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nitEmisor", new TableInfo.Column("nitEmisor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nombreEmisor", new TableInfo.Column("nombreEmisor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nombreComercialEmisor", new TableInfo.Column("nombreComercialEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("afiliacionIvaEmisor", new TableInfo.Column("afiliacionIvaEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("codigoEstablecimientoEmisor", new TableInfo.Column("codigoEstablecimientoEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("correoEmisor", new TableInfo.Column("correoEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("direccionEmisor", new TableInfo.Column("direccionEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("codigoPostalEmisor", new TableInfo.Column("codigoPostalEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("municipioEmisor", new TableInfo.Column("municipioEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("departamentoEmisor", new TableInfo.Column("departamentoEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("paisEmisor", new TableInfo.Column("paisEmisor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nitReceptor", new TableInfo.Column("nitReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nombreReceptor", new TableInfo.Column("nombreReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("direccionReceptor", new TableInfo.Column("direccionReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("codigoPostalReceptor", new TableInfo.Column("codigoPostalReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("municipioReceptor", new TableInfo.Column("municipioReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("departamentoReceptor", new TableInfo.Column("departamentoReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("paisReceptor", new TableInfo.Column("paisReceptor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("codigoMoneda", new TableInfo.Column("codigoMoneda", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("tipoDte", new TableInfo.Column("tipoDte", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("totalIva", new TableInfo.Column("totalIva", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("granTotal", new TableInfo.Column("granTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nitCertificador", new TableInfo.Column("nitCertificador", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("nombreCertificador", new TableInfo.Column("nombreCertificador", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("numeroAutorizacionUuid", new TableInfo.Column("numeroAutorizacionUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("numeroAutorizacionSerie", new TableInfo.Column("numeroAutorizacionSerie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("numeroAutorizacionNumero", new TableInfo.Column("numeroAutorizacionNumero", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("fechaHoraCertificacion", new TableInfo.Column("fechaHoraCertificacion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatDetalle.put("fechaHoraEmision", new TableInfo.Column("fechaHoraEmision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFacturasSatDetalle = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFacturasSatDetalle.add(new TableInfo.ForeignKey("gastos", "CASCADE", "NO ACTION", Arrays.asList("gastoId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFacturasSatDetalle = new HashSet<TableInfo.Index>(1);
        // The true flag mirrors the UNIQUE index on gastoId, which enforces one detail row per
        // gasto.
        _indicesFacturasSatDetalle.add(new TableInfo.Index("index_facturas_sat_detalle_gastoId", true, Arrays.asList("gastoId"), Arrays.asList("ASC")));
        final TableInfo _infoFacturasSatDetalle = new TableInfo("facturas_sat_detalle", _columnsFacturasSatDetalle, _foreignKeysFacturasSatDetalle, _indicesFacturasSatDetalle);
        final TableInfo _existingFacturasSatDetalle = TableInfo.read(db, "facturas_sat_detalle");
        if (!_infoFacturasSatDetalle.equals(_existingFacturasSatDetalle)) {
          return new RoomOpenHelper.ValidationResult(false, "facturas_sat_detalle(gt.luisalbizures.gastochapin.data.db.FacturaSatDetalleEntity).\n"
                  + " Expected:\n" + _infoFacturasSatDetalle + "\n"
                  + " Found:\n" + _existingFacturasSatDetalle);
        }
        final HashMap<String, TableInfo.Column> _columnsFacturasSatItems = new HashMap<String, TableInfo.Column>(13);
        _columnsFacturasSatItems.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("gastoId", new TableInfo.Column("gastoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("numeroLinea", new TableInfo.Column("numeroLinea", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("bienOServicio", new TableInfo.Column("bienOServicio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("cantidad", new TableInfo.Column("cantidad", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("unidadMedida", new TableInfo.Column("unidadMedida", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("descripcion", new TableInfo.Column("descripcion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("precioUnitario", new TableInfo.Column("precioUnitario", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("precio", new TableInfo.Column("precio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("descuento", new TableInfo.Column("descuento", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("total", new TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("ivaMontoGravable", new TableInfo.Column("ivaMontoGravable", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacturasSatItems.put("ivaMontoImpuesto", new TableInfo.Column("ivaMontoImpuesto", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFacturasSatItems = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFacturasSatItems.add(new TableInfo.ForeignKey("gastos", "CASCADE", "NO ACTION", Arrays.asList("gastoId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFacturasSatItems = new HashSet<TableInfo.Index>(1);
        // The items index is non-unique, which allows many items per gasto, in contrast to the
        // detail table.
        _indicesFacturasSatItems.add(new TableInfo.Index("index_facturas_sat_items_gastoId", false, Arrays.asList("gastoId"), Arrays.asList("ASC")));
        final TableInfo _infoFacturasSatItems = new TableInfo("facturas_sat_items", _columnsFacturasSatItems, _foreignKeysFacturasSatItems, _indicesFacturasSatItems);
        final TableInfo _existingFacturasSatItems = TableInfo.read(db, "facturas_sat_items");
        if (!_infoFacturasSatItems.equals(_existingFacturasSatItems)) {
          return new RoomOpenHelper.ValidationResult(false, "facturas_sat_items(gt.luisalbizures.gastochapin.data.db.FacturaSatItemEntity).\n"
                  + " Expected:\n" + _infoFacturasSatItems + "\n"
                  + " Found:\n" + _existingFacturasSatItems);
        }
        final HashMap<String, TableInfo.Column> _columnsComercios = new HashMap<String, TableInfo.Column>(11);
        _columnsComercios.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("nit", new TableInfo.Column("nit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("nombreFiscal", new TableInfo.Column("nombreFiscal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("nombreComercial", new TableInfo.Column("nombreComercial", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("nombrePersonalizado", new TableInfo.Column("nombrePersonalizado", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("categoriaSugerida", new TableInfo.Column("categoriaSugerida", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("primeraTransaccion", new TableInfo.Column("primeraTransaccion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("ultimaTransaccion", new TableInfo.Column("ultimaTransaccion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("totalAcumulado", new TableInfo.Column("totalAcumulado", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("cantidadTransacciones", new TableInfo.Column("cantidadTransacciones", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComercios.put("fechaCreacion", new TableInfo.Column("fechaCreacion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysComercios = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesComercios = new HashSet<TableInfo.Index>(1);
        // Column order in the composite index matters for equality: nit first, then
        // nombreComercial, each ascending, as in the CREATE UNIQUE INDEX statement.
        _indicesComercios.add(new TableInfo.Index("index_comercios_nit_nombreComercial", true, Arrays.asList("nit", "nombreComercial"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoComercios = new TableInfo("comercios", _columnsComercios, _foreignKeysComercios, _indicesComercios);
        final TableInfo _existingComercios = TableInfo.read(db, "comercios");
        if (!_infoComercios.equals(_existingComercios)) {
          return new RoomOpenHelper.ValidationResult(false, "comercios(gt.luisalbizures.gastochapin.data.db.ComercioEntity).\n"
                  + " Expected:\n" + _infoComercios + "\n"
                  + " Found:\n" + _existingComercios);
        }
        // Reached only when all six tables compared equal.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0b8f1f52525407a42a1f47036a9c5aba", "77b4ed49f3f7833c8ab57b36bd1ec3c4");
    // Wraps the open callback in a SQLite configuration that uses the context and database name
    // from Room's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration builds the real helper, so the SQLite implementation
    // underneath is chosen by whoever built the database, not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes notify observers. There are no shadow tables or views, so both
  // maps are empty. A table left out of this list would never trigger refreshes of queries that
  // read it.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gastos","contratos_recurrentes","instancias_recurrentes","facturas_sat_detalle","facturas_sat_items","comercios");
  }

  // Deletes every row from all six tables but keeps the schema. assertNotMainThread rejects calls
  // from the main thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Postpones foreign-key checks until commit, so the delete order inside the transaction
      // cannot cause a constraint error. By commit every parent and child row is gone, so no
      // violation remains.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // gastos is deleted first. With foreign keys on, its cascade already removes the matching
      // detail and item rows, so the later deletes on those two tables only catch rows that did
      // not cascade.
      _db.execSQL("DELETE FROM `gastos`");
      _db.execSQL("DELETE FROM `contratos_recurrentes`");
      _db.execSQL("DELETE FROM `instancias_recurrentes`");
      _db.execSQL("DELETE FROM `facturas_sat_detalle`");
      _db.execSQL("DELETE FROM `facturas_sat_items`");
      _db.execSQL("DELETE FROM `comercios`");
      // If any delete throws before this line, endTransaction in the finally block rolls the whole
      // clear back, leaving all tables as they were.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs a full WAL checkpoint so the deletions are written into the main database file, then
      // closes the returned cursor right away because no rows are read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller was already in an outer transaction,
      // ending this one leaves that outer one open, so the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type-converter classes its implementation declares. The base
  // class uses the map to check that the converters the DAOs need were supplied.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GastoDao.class, GastoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContratoRecurrenteDao.class, ContratoRecurrenteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InstanciaRecurrenteDao.class, InstanciaRecurrenteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FacturaSatDetalleDao.class, FacturaSatDetalleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FacturaSatItemDao.class, FacturaSatItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ComercioDao.class, ComercioDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are declared, so a new empty set is returned on each call.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so schema upgrades rely on migrations registered elsewhere in the
  // database builder, or fail.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked locking. The unlocked read returns an existing DAO cheaply, and the second
  // null check inside the lock stops two racing threads from each building one. If threads A and B
  // both see null, A builds and stores the DAO, then B enters the lock, finds it set and returns
  // the same instance.
  @Override
  public GastoDao gastoDao() {
    if (_gastoDao != null) {
      return _gastoDao;
    } else {
      synchronized(this) {
        if(_gastoDao == null) {
          _gastoDao = new GastoDao_Impl(this);
        }
        return _gastoDao;
      }
    }
  }

  // Follows the same lazy, locked creation as gastoDao. All six getters lock on this instance, so
  // first-time creation of one DAO briefly holds up the slow path of the others.
  @Override
  public ContratoRecurrenteDao contratoRecurrenteDao() {
    if (_contratoRecurrenteDao != null) {
      return _contratoRecurrenteDao;
    } else {
      synchronized(this) {
        if(_contratoRecurrenteDao == null) {
          _contratoRecurrenteDao = new ContratoRecurrenteDao_Impl(this);
        }
        return _contratoRecurrenteDao;
      }
    }
  }

  // Lazily builds the instance DAO once under the shared lock.
  @Override
  public InstanciaRecurrenteDao instanciaRecurrenteDao() {
    if (_instanciaRecurrenteDao != null) {
      return _instanciaRecurrenteDao;
    } else {
      synchronized(this) {
        if(_instanciaRecurrenteDao == null) {
          _instanciaRecurrenteDao = new InstanciaRecurrenteDao_Impl(this);
        }
        return _instanciaRecurrenteDao;
      }
    }
  }

  // Lazily builds the detail DAO once under the shared lock.
  @Override
  public FacturaSatDetalleDao facturaSatDetalleDao() {
    if (_facturaSatDetalleDao != null) {
      return _facturaSatDetalleDao;
    } else {
      synchronized(this) {
        if(_facturaSatDetalleDao == null) {
          _facturaSatDetalleDao = new FacturaSatDetalleDao_Impl(this);
        }
        return _facturaSatDetalleDao;
      }
    }
  }

  // Lazily builds the item DAO once under the shared lock.
  @Override
  public FacturaSatItemDao facturaSatItemDao() {
    if (_facturaSatItemDao != null) {
      return _facturaSatItemDao;
    } else {
      synchronized(this) {
        if(_facturaSatItemDao == null) {
          _facturaSatItemDao = new FacturaSatItemDao_Impl(this);
        }
        return _facturaSatItemDao;
      }
    }
  }

  // Lazily builds the comercios DAO once under the shared lock. Later calls return the same object
  // without locking.
  @Override
  public ComercioDao comercioDao() {
    if (_comercioDao != null) {
      return _comercioDao;
    } else {
      synchronized(this) {
        if(_comercioDao == null) {
          _comercioDao = new ComercioDao_Impl(this);
        }
        return _comercioDao;
      }
    }
  }
}
