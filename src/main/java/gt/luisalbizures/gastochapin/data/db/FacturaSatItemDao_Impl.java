/*
 * Saves, deletes and reads rows of the facturas_sat_items table, each row tied to a gastoId, by
 * running SQL through Room inside coroutines started by CoroutinesRoom.execute. The constructor
 * builds an insertion adapter and a shared delete statement once, and every call reuses them
 * against the same database. The three write methods wrap their work in a transaction. The two
 * read methods bind their arguments into a pooled RoomSQLiteQuery, map each cursor row column by
 * column into a FacturaSatItemEntity, and then close the cursor and release the query. The only
 * state the methods share is the three final fields set in the constructor.
 */
package gt.luisalbizures.gastochapin.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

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
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FacturaSatItemDao_Impl implements FacturaSatItemDao {
  // Database that every statement, transaction and coroutine call in this class runs against; the
  // insertion adapter and shared statement are bound to this same instance.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the binding of one entity's 13 fields, so single and list
  // inserts share one statement shape.
  private final EntityInsertionAdapter<FacturaSatItemEntity> __insertionAdapterOfFacturaSatItemEntity;

  // Reusable DELETE statement; each acquire must be matched by a release so later calls can reuse
  // the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfEliminarTodos;

  public FacturaSatItemDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFacturaSatItemEntity = new EntityInsertionAdapter<FacturaSatItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means an insert that clashes with an existing row on a unique key deletes
        // that row and writes the new one, instead of failing. Re-inserting an item with the same
        // id therefore overwrites it.
        return "INSERT OR REPLACE INTO `facturas_sat_items` (`id`,`gastoId`,`numeroLinea`,`bienOServicio`,`cantidad`,`unidadMedida`,`descripcion`,`precioUnitario`,`precio`,`descuento`,`total`,`ivaMontoGravable`,`ivaMontoImpuesto`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers 1 to 13 follow the column list of the INSERT text exactly. Reordering
      // columns there without renumbering here would silently store values in the wrong columns.
      // Nullable String and Double fields get bindNull, while primitive fields are bound directly.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final FacturaSatItemEntity entity) {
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
        // numeroLinea is an int widened to long, the only integer binder SQLite statements offer.
        statement.bindLong(3, entity.getNumeroLinea());
        if (entity.getBienOServicio() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBienOServicio());
        }
        statement.bindDouble(5, entity.getCantidad());
        if (entity.getUnidadMedida() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getUnidadMedida());
        }
        if (entity.getDescripcion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDescripcion());
        }
        statement.bindDouble(8, entity.getPrecioUnitario());
        statement.bindDouble(9, entity.getPrecio());
        statement.bindDouble(10, entity.getDescuento());
        statement.bindDouble(11, entity.getTotal());
        // The two IVA amounts are nullable Doubles, so an item without tax figures is stored as
        // SQL NULL rather than 0.0, and reads give back null rather than zero.
        if (entity.getIvaMontoGravable() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getIvaMontoGravable());
        }
        if (entity.getIvaMontoImpuesto() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getIvaMontoImpuesto());
        }
      }
    };
    this.__preparedStmtOfEliminarTodos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM facturas_sat_items";
        return _query;
      }
    };
  }

  // Inserts one item. The true flag asks CoroutinesRoom to run the block as a transactional write.
  // The Object return follows the Kotlin suspend convention: the caller gets either Unit or a
  // suspension marker.
  @Override
  public Object insertar(final FacturaSatItemEntity item,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if the insert did not throw. endTransaction in
        // the finally block then commits, or rolls back when that flag was never set.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFacturaSatItemEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // All items go in under one transaction, so if any insert throws, none of the list is kept. An
  // empty list just opens and commits an empty transaction.
  @Override
  public Object insertarVarios(final List<FacturaSatItemEntity> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFacturaSatItemEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes every row in the table, across all gastoId values, not just the rows of one expense.
  @Override
  public Object eliminarTodos(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back to the pool even if beginning or ending the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminarTodos.acquire();
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows that executeUpdateDelete returns is discarded, so callers
            // cannot tell an empty table from a full one.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfEliminarTodos.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object obtenerPorGasto(final String gastoId,
      final Continuation<? super List<FacturaSatItemEntity>> $completion) {
    final String _sql = "SELECT * FROM facturas_sat_items WHERE gastoId = ? ORDER BY numeroLinea ASC";
    // Pooled query with exactly one argument slot, matching the single question mark. It is
    // released in the finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null gastoId binds SQL NULL. Because `gastoId = NULL` is never true in SQL, that call
    // returns an empty list rather than the rows whose gastoId is null.
    if (gastoId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gastoId);
    }
    // Links the query to the coroutine, so cancelling the caller can cancel the running SQLite
    // query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read runs without a transaction of its own.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FacturaSatItemEntity>>() {
      @Override
      public List<FacturaSatItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A column missing from
          // the result throws here instead of yielding wrong values per row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGastoId = CursorUtil.getColumnIndexOrThrow(_cursor, "gastoId");
          final int _cursorIndexOfNumeroLinea = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroLinea");
          final int _cursorIndexOfBienOServicio = CursorUtil.getColumnIndexOrThrow(_cursor, "bienOServicio");
          final int _cursorIndexOfCantidad = CursorUtil.getColumnIndexOrThrow(_cursor, "cantidad");
          final int _cursorIndexOfUnidadMedida = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadMedida");
          final int _cursorIndexOfDescripcion = CursorUtil.getColumnIndexOrThrow(_cursor, "descripcion");
          final int _cursorIndexOfPrecioUnitario = CursorUtil.getColumnIndexOrThrow(_cursor, "precioUnitario");
          final int _cursorIndexOfPrecio = CursorUtil.getColumnIndexOrThrow(_cursor, "precio");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfIvaMontoGravable = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaMontoGravable");
          final int _cursorIndexOfIvaMontoImpuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaMontoImpuesto");
          // The list is presized to the cursor's row count. With no matching rows it stays empty
          // and is returned as is, never null.
          final List<FacturaSatItemEntity> _result = new ArrayList<FacturaSatItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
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
            final int _tmpNumeroLinea;
            // numeroLinea, cantidad and the three prices, descuento and total are read without a
            // null check because the entity holds them as primitives.
            _tmpNumeroLinea = _cursor.getInt(_cursorIndexOfNumeroLinea);
            final String _tmpBienOServicio;
            if (_cursor.isNull(_cursorIndexOfBienOServicio)) {
              _tmpBienOServicio = null;
            } else {
              _tmpBienOServicio = _cursor.getString(_cursorIndexOfBienOServicio);
            }
            final double _tmpCantidad;
            _tmpCantidad = _cursor.getDouble(_cursorIndexOfCantidad);
            final String _tmpUnidadMedida;
            if (_cursor.isNull(_cursorIndexOfUnidadMedida)) {
              _tmpUnidadMedida = null;
            } else {
              _tmpUnidadMedida = _cursor.getString(_cursorIndexOfUnidadMedida);
            }
            final String _tmpDescripcion;
            if (_cursor.isNull(_cursorIndexOfDescripcion)) {
              _tmpDescripcion = null;
            } else {
              _tmpDescripcion = _cursor.getString(_cursorIndexOfDescripcion);
            }
            final double _tmpPrecioUnitario;
            _tmpPrecioUnitario = _cursor.getDouble(_cursorIndexOfPrecioUnitario);
            final double _tmpPrecio;
            _tmpPrecio = _cursor.getDouble(_cursorIndexOfPrecio);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            // The IVA columns are checked for NULL first, so the boxed Double keeps the difference
            // between no value and 0.0.
            final Double _tmpIvaMontoGravable;
            if (_cursor.isNull(_cursorIndexOfIvaMontoGravable)) {
              _tmpIvaMontoGravable = null;
            } else {
              _tmpIvaMontoGravable = _cursor.getDouble(_cursorIndexOfIvaMontoGravable);
            }
            final Double _tmpIvaMontoImpuesto;
            if (_cursor.isNull(_cursorIndexOfIvaMontoImpuesto)) {
              _tmpIvaMontoImpuesto = null;
            } else {
              _tmpIvaMontoImpuesto = _cursor.getDouble(_cursorIndexOfIvaMontoImpuesto);
            }
            // Constructor arguments follow the same 13-column order used by the insert binding.
            final FacturaSatItemEntity _item = new FacturaSatItemEntity(_tmpId, _tmpGastoId, _tmpNumeroLinea, _tmpBienOServicio, _tmpCantidad, _tmpUnidadMedida, _tmpDescripcion, _tmpPrecioUnitario, _tmpPrecio, _tmpDescuento, _tmpTotal, _tmpIvaMontoGravable, _tmpIvaMontoImpuesto);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen even if mapping a
          // row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every row with no WHERE and no ORDER BY, so rows come back in whatever order SQLite
  // produces. Like the other methods it runs through CoroutinesRoom.execute and suspends rather
  // than blocking.
  @Override
  public Object obtenerTodosSync(
      final Continuation<? super List<FacturaSatItemEntity>> $completion) {
    final String _sql = "SELECT * FROM facturas_sat_items";
    // Zero argument slots, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs outside a transaction with its own cancellation signal, as obtenerPorGasto does.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FacturaSatItemEntity>>() {
      @Override
      public List<FacturaSatItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same by-name column lookup as in obtenerPorGasto. Any change to the table's columns
          // must be mirrored in both methods.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGastoId = CursorUtil.getColumnIndexOrThrow(_cursor, "gastoId");
          final int _cursorIndexOfNumeroLinea = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroLinea");
          final int _cursorIndexOfBienOServicio = CursorUtil.getColumnIndexOrThrow(_cursor, "bienOServicio");
          final int _cursorIndexOfCantidad = CursorUtil.getColumnIndexOrThrow(_cursor, "cantidad");
          final int _cursorIndexOfUnidadMedida = CursorUtil.getColumnIndexOrThrow(_cursor, "unidadMedida");
          final int _cursorIndexOfDescripcion = CursorUtil.getColumnIndexOrThrow(_cursor, "descripcion");
          final int _cursorIndexOfPrecioUnitario = CursorUtil.getColumnIndexOrThrow(_cursor, "precioUnitario");
          final int _cursorIndexOfPrecio = CursorUtil.getColumnIndexOrThrow(_cursor, "precio");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfIvaMontoGravable = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaMontoGravable");
          final int _cursorIndexOfIvaMontoImpuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaMontoImpuesto");
          // The list is presized to the total row count of the table.
          final List<FacturaSatItemEntity> _result = new ArrayList<FacturaSatItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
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
            final int _tmpNumeroLinea;
            _tmpNumeroLinea = _cursor.getInt(_cursorIndexOfNumeroLinea);
            final String _tmpBienOServicio;
            if (_cursor.isNull(_cursorIndexOfBienOServicio)) {
              _tmpBienOServicio = null;
            } else {
              _tmpBienOServicio = _cursor.getString(_cursorIndexOfBienOServicio);
            }
            final double _tmpCantidad;
            _tmpCantidad = _cursor.getDouble(_cursorIndexOfCantidad);
            final String _tmpUnidadMedida;
            if (_cursor.isNull(_cursorIndexOfUnidadMedida)) {
              _tmpUnidadMedida = null;
            } else {
              _tmpUnidadMedida = _cursor.getString(_cursorIndexOfUnidadMedida);
            }
            final String _tmpDescripcion;
            if (_cursor.isNull(_cursorIndexOfDescripcion)) {
              _tmpDescripcion = null;
            } else {
              _tmpDescripcion = _cursor.getString(_cursorIndexOfDescripcion);
            }
            final double _tmpPrecioUnitario;
            _tmpPrecioUnitario = _cursor.getDouble(_cursorIndexOfPrecioUnitario);
            final double _tmpPrecio;
            _tmpPrecio = _cursor.getDouble(_cursorIndexOfPrecio);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final Double _tmpIvaMontoGravable;
            if (_cursor.isNull(_cursorIndexOfIvaMontoGravable)) {
              _tmpIvaMontoGravable = null;
            } else {
              _tmpIvaMontoGravable = _cursor.getDouble(_cursorIndexOfIvaMontoGravable);
            }
            final Double _tmpIvaMontoImpuesto;
            if (_cursor.isNull(_cursorIndexOfIvaMontoImpuesto)) {
              _tmpIvaMontoImpuesto = null;
            } else {
              _tmpIvaMontoImpuesto = _cursor.getDouble(_cursorIndexOfIvaMontoImpuesto);
            }
            // The row is built from the same 13 values in column order, keeping null for the
            // nullable String and Double fields.
            final FacturaSatItemEntity _item = new FacturaSatItemEntity(_tmpId, _tmpGastoId, _tmpNumeroLinea, _tmpBienOServicio, _tmpCantidad, _tmpUnidadMedida, _tmpDescripcion, _tmpPrecioUnitario, _tmpPrecio, _tmpDescuento, _tmpTotal, _tmpIvaMontoGravable, _tmpIvaMontoImpuesto);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and pooled query are freed here on both normal return and exceptions.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps straight to String, int, double or Double, so
  // no type converter class is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
