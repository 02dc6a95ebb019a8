/*
 * Stores, reads and deletes rows of the facturas_sat_detalle table through a Room database, one
 * row per FacturaSatDetalleEntity with 31 columns. Each public method is the Java form of a Kotlin
 * suspend function: it takes a Continuation, returns Object, and hands a Callable to
 * CoroutinesRoom.execute, which runs the database work off the caller and resumes the coroutine
 * with the result. Writes pass true to run inside a transaction and reads pass false. All writes
 * go through one insertion adapter or one shared DELETE statement, both built in the constructor.
 * Every read copies cursor columns into new entities, using the shared Converters instance to turn
 * stored millisecond longs back into Date values.
 */
package gt.luisalbizures.gastochapin.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FacturaSatDetalleDao_Impl implements FacturaSatDetalleDao {
  // Database every method uses for transactions, queries and the executors CoroutinesRoom.execute
  // picks; it is also passed to the adapter and shared statement so they compile against the same
  // connection.
  private final RoomDatabase __db;

  // Binds an entity into the INSERT OR REPLACE statement; insertar and insertarVarios both write
  // through this single adapter.
  private final EntityInsertionAdapter<FacturaSatDetalleEntity> __insertionAdapterOfFacturaSatDetalleEntity;

  // Reusable compiled DELETE used only by eliminarTodos; callers must pair each acquire with a
  // release so the statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfEliminarTodos;

  // Own instance for the two date columns: dateToMillis when binding and millisToDate when
  // reading, so a Date written here comes back through the matching converter.
  private final Converters __converters = new Converters();

  // Builds the adapter and the DELETE statement once, up front; they only hold SQL text and
  // binding logic until a write method first uses them.
  @SuppressWarnings("this-escape")
  public FacturaSatDetalleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The bind order must match the column list in createQuery exactly: placeholder n takes the
    // nth listed column, so adding or moving a column means changing both in step.
    this.__insertionAdapterOfFacturaSatDetalleEntity = new EntityInsertionAdapter<FacturaSatDetalleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an incoming row that clashes with an existing row on a primary key or
        // unique constraint makes SQLite delete the old row and insert the new one, so inserting
        // the same entity twice leaves one row with the latest values.
        return "INSERT OR REPLACE INTO `facturas_sat_detalle` (`id`,`gastoId`,`nitEmisor`,`nombreEmisor`,`nombreComercialEmisor`,`afiliacionIvaEmisor`,`codigoEstablecimientoEmisor`,`correoEmisor`,`direccionEmisor`,`codigoPostalEmisor`,`municipioEmisor`,`departamentoEmisor`,`paisEmisor`,`nitReceptor`,`nombreReceptor`,`direccionReceptor`,`codigoPostalReceptor`,`municipioReceptor`,`departamentoReceptor`,`paisReceptor`,`codigoMoneda`,`tipoDte`,`totalIva`,`granTotal`,`nitCertificador`,`nombreCertificador`,`numeroAutorizacionUuid`,`numeroAutorizacionSerie`,`numeroAutorizacionNumero`,`fechaHoraCertificacion`,`fechaHoraEmision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills all 31 placeholders from one entity; each nullable getter is checked first so a null
      // becomes SQL NULL rather than a bindString call with null.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FacturaSatDetalleEntity entity) {
        // Placeholder 1 is id, the first listed column; the same null-or-value pattern repeats for
        // every String field through placeholder 29.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getGastoId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGastoId());
        }
        if (entity.getNitEmisor() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNitEmisor());
        }
        if (entity.getNombreEmisor() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNombreEmisor());
        }
        if (entity.getNombreComercialEmisor() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNombreComercialEmisor());
        }
        if (entity.getAfiliacionIvaEmisor() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAfiliacionIvaEmisor());
        }
        if (entity.getCodigoEstablecimientoEmisor() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCodigoEstablecimientoEmisor());
        }
        if (entity.getCorreoEmisor() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCorreoEmisor());
        }
        if (entity.getDireccionEmisor() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDireccionEmisor());
        }
        if (entity.getCodigoPostalEmisor() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCodigoPostalEmisor());
        }
        if (entity.getMunicipioEmisor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMunicipioEmisor());
        }
        if (entity.getDepartamentoEmisor() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDepartamentoEmisor());
        }
        if (entity.getPaisEmisor() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPaisEmisor());
        }
        if (entity.getNitReceptor() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getNitReceptor());
        }
        if (entity.getNombreReceptor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getNombreReceptor());
        }
        if (entity.getDireccionReceptor() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDireccionReceptor());
        }
        if (entity.getCodigoPostalReceptor() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCodigoPostalReceptor());
        }
        if (entity.getMunicipioReceptor() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMunicipioReceptor());
        }
        if (entity.getDepartamentoReceptor() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getDepartamentoReceptor());
        }
        if (entity.getPaisReceptor() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getPaisReceptor());
        }
        if (entity.getCodigoMoneda() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getCodigoMoneda());
        }
        if (entity.getTipoDte() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getTipoDte());
        }
        // totalIva is a boxed Double, so it can be NULL in the table and is bound with bindDouble
        // only when present.
        if (entity.getTotalIva() == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.getTotalIva());
        }
        // granTotal is bound with no null check because the getter returns a primitive double; a
        // value of 0.0 is stored as 0.0, not NULL.
        statement.bindDouble(24, entity.getGranTotal());
        if (entity.getNitCertificador() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getNitCertificador());
        }
        if (entity.getNombreCertificador() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getNombreCertificador());
        }
        if (entity.getNumeroAutorizacionUuid() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getNumeroAutorizacionUuid());
        }
        if (entity.getNumeroAutorizacionSerie() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getNumeroAutorizacionSerie());
        }
        if (entity.getNumeroAutorizacionNumero() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getNumeroAutorizacionNumero());
        }
        // Dates are stored as millisecond longs: the converter maps the Date to a Long, and only a
        // non-null Long is bound with bindLong to column 30.
        final Long _tmp = __converters.dateToMillis(entity.getFechaHoraCertificacion());
        if (_tmp == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmp);
        }
        // Same conversion for the emission date into the last placeholder, 31; reads reverse it
        // with millisToDate.
        final Long _tmp_1 = __converters.dateToMillis(entity.getFechaHoraEmision());
        if (_tmp_1 == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, _tmp_1);
        }
      }
    };
    // Holds the DELETE text with no WHERE clause, so running it removes every row in the table.
    this.__preparedStmtOfEliminarTodos = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM facturas_sat_detalle";
        return _query;
      }
    };
  }

  // Writes one entity; with true as the second argument CoroutinesRoom.execute runs the Callable
  // on the database's transaction path and resumes the caller with Unit.
  @Override
  public Object insertar(final FacturaSatDetalleEntity detalle,
      final Continuation<? super Unit> $completion) {
    // The Callable's work happens off the calling thread; the method's return value is how the
    // suspending call hands control back until Unit is ready.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, mark successful, end: if insert throws, setTransactionSuccessful is skipped and
        // endTransaction rolls the write back, and the exception reaches the awaiting coroutine.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFacturaSatDetalleEntity.insert(detalle);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction sits in finally so the transaction is always closed, committing only
          // when setTransactionSuccessful was reached first.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes a whole list in one transaction, so either every entity is stored or, if any insert
  // throws, none of them are.
  @Override
  public Object insertarVarios(final List<FacturaSatDetalleEntity> detalles,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter loops over the list and binds each entity in turn; an empty list runs no
          // insert and the empty transaction still commits.
          __insertionAdapterOfFacturaSatDetalleEntity.insert(detalles);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every row in one transaction and resumes the caller with Unit; the shared statement is
  // borrowed for the duration of the call.
  @Override
  public Object eliminarTodos(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquire the shared DELETE before opening the transaction so the outer finally can give
        // it back however the inner block ends.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminarTodos.acquire();
        try {
          __db.beginTransaction();
          try {
            // Runs the DELETE; the count of removed rows it returns is not used, so an already
            // empty table completes the same way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release happens after endTransaction, even on failure, so the shared statement is not
          // left checked out for the next eliminarTodos call.
          __preparedStmtOfEliminarTodos.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up the detail row for one expense id and resumes with that entity, or with null when no
  // row matches.
  @Override
  public Object obtenerPorGasto(final String gastoId,
      final Continuation<? super FacturaSatDetalleEntity> $completion) {
    // LIMIT 1 with no ORDER BY: if several rows share a gastoId, one of them is returned and which
    // one is not fixed by the query.
    final String _sql = "SELECT * FROM facturas_sat_detalle WHERE gastoId = ? LIMIT 1";
    // The query object is acquired and bound on the calling thread, but released inside the
    // Callable's finally once the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null gastoId binds SQL NULL, and gastoId = NULL is never true in SQL, so a null argument
    // always produces a null result, even for rows whose gastoId is NULL.
    if (gastoId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gastoId);
    }
    // The cancellation signal is passed to CoroutinesRoom.execute so cancelling the awaiting
    // coroutine can interrupt a query still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false for inTransaction: this read runs without a write transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FacturaSatDetalleEntity>() {
      @Override
      @Nullable
      public FacturaSatDetalleEntity call() throws Exception {
        // Runs the bound query; the cursor stays open only inside this try and is closed in
        // finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // With SELECT * the column order comes from the table, so each index is looked up by
          // name; a missing column makes getColumnIndexOrThrow throw rather than read the wrong
          // field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGastoId = CursorUtil.getColumnIndexOrThrow(_cursor, "gastoId");
          final int _cursorIndexOfNitEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nitEmisor");
          final int _cursorIndexOfNombreEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEmisor");
          final int _cursorIndexOfNombreComercialEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreComercialEmisor");
          final int _cursorIndexOfAfiliacionIvaEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "afiliacionIvaEmisor");
          final int _cursorIndexOfCodigoEstablecimientoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoEstablecimientoEmisor");
          final int _cursorIndexOfCorreoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "correoEmisor");
          final int _cursorIndexOfDireccionEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "direccionEmisor");
          final int _cursorIndexOfCodigoPostalEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoPostalEmisor");
          final int _cursorIndexOfMunicipioEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "municipioEmisor");
          final int _cursorIndexOfDepartamentoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "departamentoEmisor");
          final int _cursorIndexOfPaisEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "paisEmisor");
          final int _cursorIndexOfNitReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "nitReceptor");
          final int _cursorIndexOfNombreReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreReceptor");
          final int _cursorIndexOfDireccionReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "direccionReceptor");
          final int _cursorIndexOfCodigoPostalReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoPostalReceptor");
          final int _cursorIndexOfMunicipioReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "municipioReceptor");
          final int _cursorIndexOfDepartamentoReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "departamentoReceptor");
          final int _cursorIndexOfPaisReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "paisReceptor");
          final int _cursorIndexOfCodigoMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoMoneda");
          final int _cursorIndexOfTipoDte = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoDte");
          final int _cursorIndexOfTotalIva = CursorUtil.getColumnIndexOrThrow(_cursor, "totalIva");
          final int _cursorIndexOfGranTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "granTotal");
          final int _cursorIndexOfNitCertificador = CursorUtil.getColumnIndexOrThrow(_cursor, "nitCertificador");
          final int _cursorIndexOfNombreCertificador = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreCertificador");
          final int _cursorIndexOfNumeroAutorizacionUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionUuid");
          final int _cursorIndexOfNumeroAutorizacionSerie = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionSerie");
          final int _cursorIndexOfNumeroAutorizacionNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionNumero");
          final int _cursorIndexOfFechaHoraCertificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaHoraCertificacion");
          final int _cursorIndexOfFechaHoraEmision = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaHoraEmision");
          // Single result: only the first row is read, and an empty cursor gives null.
          final FacturaSatDetalleEntity _result;
          // moveToFirst is false when the cursor has no rows, which sends control to the null
          // branch.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpGastoId;
            if (_cursor.isNull(_cursorIndexOfGastoId)) {
              _tmpGastoId = null;
            } else {
              _tmpGastoId = _cursor.getString(_cursorIndexOfGastoId);
            }
            final String _tmpNitEmisor;
            if (_cursor.isNull(_cursorIndexOfNitEmisor)) {
              _tmpNitEmisor = null;
            } else {
              _tmpNitEmisor = _cursor.getString(_cursorIndexOfNitEmisor);
            }
            final String _tmpNombreEmisor;
            if (_cursor.isNull(_cursorIndexOfNombreEmisor)) {
              _tmpNombreEmisor = null;
            } else {
              _tmpNombreEmisor = _cursor.getString(_cursorIndexOfNombreEmisor);
            }
            final String _tmpNombreComercialEmisor;
            if (_cursor.isNull(_cursorIndexOfNombreComercialEmisor)) {
              _tmpNombreComercialEmisor = null;
            } else {
              _tmpNombreComercialEmisor = _cursor.getString(_cursorIndexOfNombreComercialEmisor);
            }
            final String _tmpAfiliacionIvaEmisor;
            if (_cursor.isNull(_cursorIndexOfAfiliacionIvaEmisor)) {
              _tmpAfiliacionIvaEmisor = null;
            } else {
              _tmpAfiliacionIvaEmisor = _cursor.getString(_cursorIndexOfAfiliacionIvaEmisor);
            }
            final String _tmpCodigoEstablecimientoEmisor;
            if (_cursor.isNull(_cursorIndexOfCodigoEstablecimientoEmisor)) {
              _tmpCodigoEstablecimientoEmisor = null;
            } else {
              _tmpCodigoEstablecimientoEmisor = _cursor.getString(_cursorIndexOfCodigoEstablecimientoEmisor);
            }
            final String _tmpCorreoEmisor;
            if (_cursor.isNull(_cursorIndexOfCorreoEmisor)) {
              _tmpCorreoEmisor = null;
            } else {
              _tmpCorreoEmisor = _cursor.getString(_cursorIndexOfCorreoEmisor);
            }
            final String _tmpDireccionEmisor;
            if (_cursor.isNull(_cursorIndexOfDireccionEmisor)) {
              _tmpDireccionEmisor = null;
            } else {
              _tmpDireccionEmisor = _cursor.getString(_cursorIndexOfDireccionEmisor);
            }
            final String _tmpCodigoPostalEmisor;
            if (_cursor.isNull(_cursorIndexOfCodigoPostalEmisor)) {
              _tmpCodigoPostalEmisor = null;
            } else {
              _tmpCodigoPostalEmisor = _cursor.getString(_cursorIndexOfCodigoPostalEmisor);
            }
            final String _tmpMunicipioEmisor;
            if (_cursor.isNull(_cursorIndexOfMunicipioEmisor)) {
              _tmpMunicipioEmisor = null;
            } else {
              _tmpMunicipioEmisor = _cursor.getString(_cursorIndexOfMunicipioEmisor);
            }
            final String _tmpDepartamentoEmisor;
            if (_cursor.isNull(_cursorIndexOfDepartamentoEmisor)) {
              _tmpDepartamentoEmisor = null;
            } else {
              _tmpDepartamentoEmisor = _cursor.getString(_cursorIndexOfDepartamentoEmisor);
            }
            final String _tmpPaisEmisor;
            if (_cursor.isNull(_cursorIndexOfPaisEmisor)) {
              _tmpPaisEmisor = null;
            } else {
              _tmpPaisEmisor = _cursor.getString(_cursorIndexOfPaisEmisor);
            }
            final String _tmpNitReceptor;
            if (_cursor.isNull(_cursorIndexOfNitReceptor)) {
              _tmpNitReceptor = null;
            } else {
              _tmpNitReceptor = _cursor.getString(_cursorIndexOfNitReceptor);
            }
            final String _tmpNombreReceptor;
            if (_cursor.isNull(_cursorIndexOfNombreReceptor)) {
              _tmpNombreReceptor = null;
            } else {
              _tmpNombreReceptor = _cursor.getString(_cursorIndexOfNombreReceptor);
            }
            final String _tmpDireccionReceptor;
            if (_cursor.isNull(_cursorIndexOfDireccionReceptor)) {
              _tmpDireccionReceptor = null;
            } else {
              _tmpDireccionReceptor = _cursor.getString(_cursorIndexOfDireccionReceptor);
            }
            final String _tmpCodigoPostalReceptor;
            if (_cursor.isNull(_cursorIndexOfCodigoPostalReceptor)) {
              _tmpCodigoPostalReceptor = null;
            } else {
              _tmpCodigoPostalReceptor = _cursor.getString(_cursorIndexOfCodigoPostalReceptor);
            }
            final String _tmpMunicipioReceptor;
            if (_cursor.isNull(_cursorIndexOfMunicipioReceptor)) {
              _tmpMunicipioReceptor = null;
            } else {
              _tmpMunicipioReceptor = _cursor.getString(_cursorIndexOfMunicipioReceptor);
            }
            final String _tmpDepartamentoReceptor;
            if (_cursor.isNull(_cursorIndexOfDepartamentoReceptor)) {
              _tmpDepartamentoReceptor = null;
            } else {
              _tmpDepartamentoReceptor = _cursor.getString(_cursorIndexOfDepartamentoReceptor);
            }
            final String _tmpPaisReceptor;
            if (_cursor.isNull(_cursorIndexOfPaisReceptor)) {
              _tmpPaisReceptor = null;
            } else {
              _tmpPaisReceptor = _cursor.getString(_cursorIndexOfPaisReceptor);
            }
            final String _tmpCodigoMoneda;
            if (_cursor.isNull(_cursorIndexOfCodigoMoneda)) {
              _tmpCodigoMoneda = null;
            } else {
              _tmpCodigoMoneda = _cursor.getString(_cursorIndexOfCodigoMoneda);
            }
            final String _tmpTipoDte;
            if (_cursor.isNull(_cursorIndexOfTipoDte)) {
              _tmpTipoDte = null;
            } else {
              _tmpTipoDte = _cursor.getString(_cursorIndexOfTipoDte);
            }
            // totalIva stays null when the column is NULL, matching the null binding on insert;
            // otherwise getDouble gives the stored value.
            final Double _tmpTotalIva;
            if (_cursor.isNull(_cursorIndexOfTotalIva)) {
              _tmpTotalIva = null;
            } else {
              _tmpTotalIva = _cursor.getDouble(_cursorIndexOfTotalIva);
            }
            // granTotal is read without an isNull check because the entity takes a primitive
            // double, mirroring the unchecked bindDouble on insert.
            final double _tmpGranTotal;
            _tmpGranTotal = _cursor.getDouble(_cursorIndexOfGranTotal);
            final String _tmpNitCertificador;
            if (_cursor.isNull(_cursorIndexOfNitCertificador)) {
              _tmpNitCertificador = null;
            } else {
              _tmpNitCertificador = _cursor.getString(_cursorIndexOfNitCertificador);
            }
            final String _tmpNombreCertificador;
            if (_cursor.isNull(_cursorIndexOfNombreCertificador)) {
              _tmpNombreCertificador = null;
            } else {
              _tmpNombreCertificador = _cursor.getString(_cursorIndexOfNombreCertificador);
            }
            final String _tmpNumeroAutorizacionUuid;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionUuid)) {
              _tmpNumeroAutorizacionUuid = null;
            } else {
              _tmpNumeroAutorizacionUuid = _cursor.getString(_cursorIndexOfNumeroAutorizacionUuid);
            }
            final String _tmpNumeroAutorizacionSerie;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionSerie)) {
              _tmpNumeroAutorizacionSerie = null;
            } else {
              _tmpNumeroAutorizacionSerie = _cursor.getString(_cursorIndexOfNumeroAutorizacionSerie);
            }
            final String _tmpNumeroAutorizacionNumero;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionNumero)) {
              _tmpNumeroAutorizacionNumero = null;
            } else {
              _tmpNumeroAutorizacionNumero = _cursor.getString(_cursorIndexOfNumeroAutorizacionNumero);
            }
            // The certification date is read as a nullable Long first, so a NULL column reaches
            // the converter as null instead of as a number.
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfFechaHoraCertificacion)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfFechaHoraCertificacion);
            }
            // millisToDate turns the stored milliseconds back into a Date; this is the reverse of
            // the dateToMillis call in bind.
            final Date _tmpFechaHoraCertificacion = __converters.millisToDate(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFechaHoraEmision)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfFechaHoraEmision);
            }
            final Date _tmpFechaHoraEmision = __converters.millisToDate(_tmp_1);
            // Constructor arguments are passed in the same column order used by the insert, so a
            // field change must be made here, in bind and in the list reader.
            _result = new FacturaSatDetalleEntity(_tmpId,_tmpGastoId,_tmpNitEmisor,_tmpNombreEmisor,_tmpNombreComercialEmisor,_tmpAfiliacionIvaEmisor,_tmpCodigoEstablecimientoEmisor,_tmpCorreoEmisor,_tmpDireccionEmisor,_tmpCodigoPostalEmisor,_tmpMunicipioEmisor,_tmpDepartamentoEmisor,_tmpPaisEmisor,_tmpNitReceptor,_tmpNombreReceptor,_tmpDireccionReceptor,_tmpCodigoPostalReceptor,_tmpMunicipioReceptor,_tmpDepartamentoReceptor,_tmpPaisReceptor,_tmpCodigoMoneda,_tmpTipoDte,_tmpTotalIva,_tmpGranTotal,_tmpNitCertificador,_tmpNombreCertificador,_tmpNumeroAutorizacionUuid,_tmpNumeroAutorizacionSerie,_tmpNumeroAutorizacionNumero,_tmpFechaHoraCertificacion,_tmpFechaHoraEmision);
          } else {
            // No matching row, or a null gastoId, ends here; the caller receives null.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both always run, on success or
          // on an exception.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Collects the numeroAutorizacionUuid value of every row, in no set order, and resumes with the
  // list.
  @Override
  public Object listarUuids(final Continuation<? super List<String>> $completion) {
    // Only one column is selected, so the reader below can use fixed index 0 without looking it up
    // by name.
    final String _sql = "SELECT numeroAutorizacionUuid FROM facturas_sat_detalle";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A plain read, not in a transaction, cancellable through the signal like the other reads.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Capacity comes from the cursor's row count; an empty table gives an empty list, never
          // null.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          // moveToNext starts before the first row, so this loop visits every row once and does
          // not run at all for an empty cursor.
          while (_cursor.moveToNext()) {
            final String _item;
            // A NULL uuid is added to the list as null rather than skipped, so the list size
            // always equals the row count.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows in the table and resumes with that number.
  @Override
  public Object contar(final Continuation<? super Integer> $completion) {
    // COUNT(*) counts rows regardless of NULL values and returns exactly one row; an empty table
    // gives 0, not an empty result.
    final String _sql = "SELECT COUNT(*) FROM facturas_sat_detalle";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The cursor holds the single count row, so this branch reads column 0 as an int.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT(*) itself does not yield NULL, but the cursor value is still checked before
            // getInt, and an empty cursor would leave the result null.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every row into entities and resumes with the list; despite the name it suspends through
  // CoroutinesRoom.execute like the other methods.
  @Override
  public Object obtenerTodosSync(
      final Continuation<? super List<FacturaSatDetalleEntity>> $completion) {
    // No WHERE and no ORDER BY: all rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM facturas_sat_detalle";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only and cancellable; the statement is released in the Callable's finally after every
    // row has been copied out.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FacturaSatDetalleEntity>>() {
      @Override
      @NonNull
      public List<FacturaSatDetalleEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGastoId = CursorUtil.getColumnIndexOrThrow(_cursor, "gastoId");
          final int _cursorIndexOfNitEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nitEmisor");
          final int _cursorIndexOfNombreEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreEmisor");
          final int _cursorIndexOfNombreComercialEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreComercialEmisor");
          final int _cursorIndexOfAfiliacionIvaEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "afiliacionIvaEmisor");
          final int _cursorIndexOfCodigoEstablecimientoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoEstablecimientoEmisor");
          final int _cursorIndexOfCorreoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "correoEmisor");
          final int _cursorIndexOfDireccionEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "direccionEmisor");
          final int _cursorIndexOfCodigoPostalEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoPostalEmisor");
          final int _cursorIndexOfMunicipioEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "municipioEmisor");
          final int _cursorIndexOfDepartamentoEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "departamentoEmisor");
          final int _cursorIndexOfPaisEmisor = CursorUtil.getColumnIndexOrThrow(_cursor, "paisEmisor");
          final int _cursorIndexOfNitReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "nitReceptor");
          final int _cursorIndexOfNombreReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreReceptor");
          final int _cursorIndexOfDireccionReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "direccionReceptor");
          final int _cursorIndexOfCodigoPostalReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoPostalReceptor");
          final int _cursorIndexOfMunicipioReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "municipioReceptor");
          final int _cursorIndexOfDepartamentoReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "departamentoReceptor");
          final int _cursorIndexOfPaisReceptor = CursorUtil.getColumnIndexOrThrow(_cursor, "paisReceptor");
          final int _cursorIndexOfCodigoMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "codigoMoneda");
          final int _cursorIndexOfTipoDte = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoDte");
          final int _cursorIndexOfTotalIva = CursorUtil.getColumnIndexOrThrow(_cursor, "totalIva");
          final int _cursorIndexOfGranTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "granTotal");
          final int _cursorIndexOfNitCertificador = CursorUtil.getColumnIndexOrThrow(_cursor, "nitCertificador");
          final int _cursorIndexOfNombreCertificador = CursorUtil.getColumnIndexOrThrow(_cursor, "nombreCertificador");
          final int _cursorIndexOfNumeroAutorizacionUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionUuid");
          final int _cursorIndexOfNumeroAutorizacionSerie = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionSerie");
          final int _cursorIndexOfNumeroAutorizacionNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroAutorizacionNumero");
          final int _cursorIndexOfFechaHoraCertificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaHoraCertificacion");
          final int _cursorIndexOfFechaHoraEmision = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaHoraEmision");
          // Sized to the row count so the list does not grow while rows are added; an empty table
          // returns an empty list.
          final List<FacturaSatDetalleEntity> _result = new ArrayList<FacturaSatDetalleEntity>(_cursor.getCount());
          // Each row is turned into a new entity with the same per-column null checks used for the
          // single-row lookup.
          while (_cursor.moveToNext()) {
            final FacturaSatDetalleEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpGastoId;
            if (_cursor.isNull(_cursorIndexOfGastoId)) {
              _tmpGastoId = null;
            } else {
              _tmpGastoId = _cursor.getString(_cursorIndexOfGastoId);
            }
            final String _tmpNitEmisor;
            if (_cursor.isNull(_cursorIndexOfNitEmisor)) {
              _tmpNitEmisor = null;
            } else {
              _tmpNitEmisor = _cursor.getString(_cursorIndexOfNitEmisor);
            }
            final String _tmpNombreEmisor;
            if (_cursor.isNull(_cursorIndexOfNombreEmisor)) {
              _tmpNombreEmisor = null;
            } else {
              _tmpNombreEmisor = _cursor.getString(_cursorIndexOfNombreEmisor);
            }
            final String _tmpNombreComercialEmisor;
            if (_cursor.isNull(_cursorIndexOfNombreComercialEmisor)) {
              _tmpNombreComercialEmisor = null;
            } else {
              _tmpNombreComercialEmisor = _cursor.getString(_cursorIndexOfNombreComercialEmisor);
            }
            final String _tmpAfiliacionIvaEmisor;
            if (_cursor.isNull(_cursorIndexOfAfiliacionIvaEmisor)) {
              _tmpAfiliacionIvaEmisor = null;
            } else {
              _tmpAfiliacionIvaEmisor = _cursor.getString(_cursorIndexOfAfiliacionIvaEmisor);
            }
            final String _tmpCodigoEstablecimientoEmisor;
            if (_cursor.isNull(_cursorIndexOfCodigoEstablecimientoEmisor)) {
              _tmpCodigoEstablecimientoEmisor = null;
            } else {
              _tmpCodigoEstablecimientoEmisor = _cursor.getString(_cursorIndexOfCodigoEstablecimientoEmisor);
            }
            final String _tmpCorreoEmisor;
            if (_cursor.isNull(_cursorIndexOfCorreoEmisor)) {
              _tmpCorreoEmisor = null;
            } else {
              _tmpCorreoEmisor = _cursor.getString(_cursorIndexOfCorreoEmisor);
            }
            final String _tmpDireccionEmisor;
            if (_cursor.isNull(_cursorIndexOfDireccionEmisor)) {
              _tmpDireccionEmisor = null;
            } else {
              _tmpDireccionEmisor = _cursor.getString(_cursorIndexOfDireccionEmisor);
            }
            final String _tmpCodigoPostalEmisor;
            if (_cursor.isNull(_cursorIndexOfCodigoPostalEmisor)) {
              _tmpCodigoPostalEmisor = null;
            } else {
              _tmpCodigoPostalEmisor = _cursor.getString(_cursorIndexOfCodigoPostalEmisor);
            }
            final String _tmpMunicipioEmisor;
            if (_cursor.isNull(_cursorIndexOfMunicipioEmisor)) {
              _tmpMunicipioEmisor = null;
            } else {
              _tmpMunicipioEmisor = _cursor.getString(_cursorIndexOfMunicipioEmisor);
            }
            final String _tmpDepartamentoEmisor;
            if (_cursor.isNull(_cursorIndexOfDepartamentoEmisor)) {
              _tmpDepartamentoEmisor = null;
            } else {
              _tmpDepartamentoEmisor = _cursor.getString(_cursorIndexOfDepartamentoEmisor);
            }
            final String _tmpPaisEmisor;
            if (_cursor.isNull(_cursorIndexOfPaisEmisor)) {
              _tmpPaisEmisor = null;
            } else {
              _tmpPaisEmisor = _cursor.getString(_cursorIndexOfPaisEmisor);
            }
            final String _tmpNitReceptor;
            if (_cursor.isNull(_cursorIndexOfNitReceptor)) {
              _tmpNitReceptor = null;
            } else {
              _tmpNitReceptor = _cursor.getString(_cursorIndexOfNitReceptor);
            }
            final String _tmpNombreReceptor;
            if (_cursor.isNull(_cursorIndexOfNombreReceptor)) {
              _tmpNombreReceptor = null;
            } else {
              _tmpNombreReceptor = _cursor.getString(_cursorIndexOfNombreReceptor);
            }
            final String _tmpDireccionReceptor;
            if (_cursor.isNull(_cursorIndexOfDireccionReceptor)) {
              _tmpDireccionReceptor = null;
            } else {
              _tmpDireccionReceptor = _cursor.getString(_cursorIndexOfDireccionReceptor);
            }
            final String _tmpCodigoPostalReceptor;
            if (_cursor.isNull(_cursorIndexOfCodigoPostalReceptor)) {
              _tmpCodigoPostalReceptor = null;
            } else {
              _tmpCodigoPostalReceptor = _cursor.getString(_cursorIndexOfCodigoPostalReceptor);
            }
            final String _tmpMunicipioReceptor;
            if (_cursor.isNull(_cursorIndexOfMunicipioReceptor)) {
              _tmpMunicipioReceptor = null;
            } else {
              _tmpMunicipioReceptor = _cursor.getString(_cursorIndexOfMunicipioReceptor);
            }
            final String _tmpDepartamentoReceptor;
            if (_cursor.isNull(_cursorIndexOfDepartamentoReceptor)) {
              _tmpDepartamentoReceptor = null;
            } else {
              _tmpDepartamentoReceptor = _cursor.getString(_cursorIndexOfDepartamentoReceptor);
            }
            final String _tmpPaisReceptor;
            if (_cursor.isNull(_cursorIndexOfPaisReceptor)) {
              _tmpPaisReceptor = null;
            } else {
              _tmpPaisReceptor = _cursor.getString(_cursorIndexOfPaisReceptor);
            }
            final String _tmpCodigoMoneda;
            if (_cursor.isNull(_cursorIndexOfCodigoMoneda)) {
              _tmpCodigoMoneda = null;
            } else {
              _tmpCodigoMoneda = _cursor.getString(_cursorIndexOfCodigoMoneda);
            }
            final String _tmpTipoDte;
            if (_cursor.isNull(_cursorIndexOfTipoDte)) {
              _tmpTipoDte = null;
            } else {
              _tmpTipoDte = _cursor.getString(_cursorIndexOfTipoDte);
            }
            // Nullable totalIva reads back as null or as its double value, matching how bind
            // stored it.
            final Double _tmpTotalIva;
            if (_cursor.isNull(_cursorIndexOfTotalIva)) {
              _tmpTotalIva = null;
            } else {
              _tmpTotalIva = _cursor.getDouble(_cursorIndexOfTotalIva);
            }
            // Primitive granTotal is copied straight from the cursor with no null branch.
            final double _tmpGranTotal;
            _tmpGranTotal = _cursor.getDouble(_cursorIndexOfGranTotal);
            final String _tmpNitCertificador;
            if (_cursor.isNull(_cursorIndexOfNitCertificador)) {
              _tmpNitCertificador = null;
            } else {
              _tmpNitCertificador = _cursor.getString(_cursorIndexOfNitCertificador);
            }
            final String _tmpNombreCertificador;
            if (_cursor.isNull(_cursorIndexOfNombreCertificador)) {
              _tmpNombreCertificador = null;
            } else {
              _tmpNombreCertificador = _cursor.getString(_cursorIndexOfNombreCertificador);
            }
            final String _tmpNumeroAutorizacionUuid;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionUuid)) {
              _tmpNumeroAutorizacionUuid = null;
            } else {
              _tmpNumeroAutorizacionUuid = _cursor.getString(_cursorIndexOfNumeroAutorizacionUuid);
            }
            final String _tmpNumeroAutorizacionSerie;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionSerie)) {
              _tmpNumeroAutorizacionSerie = null;
            } else {
              _tmpNumeroAutorizacionSerie = _cursor.getString(_cursorIndexOfNumeroAutorizacionSerie);
            }
            final String _tmpNumeroAutorizacionNumero;
            if (_cursor.isNull(_cursorIndexOfNumeroAutorizacionNumero)) {
              _tmpNumeroAutorizacionNumero = null;
            } else {
              _tmpNumeroAutorizacionNumero = _cursor.getString(_cursorIndexOfNumeroAutorizacionNumero);
            }
            // Both date columns go through a nullable Long and then millisToDate, the reverse of
            // the two bind steps.
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfFechaHoraCertificacion)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfFechaHoraCertificacion);
            }
            final Date _tmpFechaHoraCertificacion = __converters.millisToDate(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFechaHoraEmision)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfFechaHoraEmision);
            }
            final Date _tmpFechaHoraEmision = __converters.millisToDate(_tmp_1);
            // Argument order must stay aligned with the entity constructor and with the column
            // list used by the insert.
            _item = new FacturaSatDetalleEntity(_tmpId,_tmpGastoId,_tmpNitEmisor,_tmpNombreEmisor,_tmpNombreComercialEmisor,_tmpAfiliacionIvaEmisor,_tmpCodigoEstablecimientoEmisor,_tmpCorreoEmisor,_tmpDireccionEmisor,_tmpCodigoPostalEmisor,_tmpMunicipioEmisor,_tmpDepartamentoEmisor,_tmpPaisEmisor,_tmpNitReceptor,_tmpNombreReceptor,_tmpDireccionReceptor,_tmpCodigoPostalReceptor,_tmpMunicipioReceptor,_tmpDepartamentoReceptor,_tmpPaisReceptor,_tmpCodigoMoneda,_tmpTipoDte,_tmpTotalIva,_tmpGranTotal,_tmpNitCertificador,_tmpNombreCertificador,_tmpNumeroAutorizacionUuid,_tmpNumeroAutorizacionSerie,_tmpNumeroAutorizacionNumero,_tmpFechaHoraCertificacion,_tmpFechaHoraEmision);
            _result.add(_item);
          }
          // Rows are returned in cursor order; callers must not rely on any sort.
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally frees them even if building an
          // entity throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, so no converter instances have to be supplied from outside; the
  // __converters field creates its own.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
