/*
 * Persists and reads app manifest rows in the app_manifest table through a Room database. Writes
 * go through a reusable insertion adapter, and reads go through either a blocking query or a Flow.
 * Both paths share one MapTypeConverter, so the onlineEntries map is stored as a string and
 * rebuilt the same way. The blocking methods and the two delete statements each run inside their
 * own transaction. They also assert that they are not called from within a suspending transaction.
 */
package com.ixmeto.offlinemodule.internal.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;

import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter;
import com.ixmeto.offlinemodule.internal.data.model.AppManifest;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppManifestDao_Impl implements AppManifestDao {
  private final RoomDatabase __db;

  // Compiles the insert statement once; bind then maps one AppManifest onto parameters 1 to 6 for
  // each insert call.
  private final EntityInsertionAdapter<AppManifest> __insertionAdapterOfAppManifest;

  // Reused across deleteInvalid calls: acquire hands out the compiled statement and release must
  // return it, which the finally block does even when the delete throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteInvalid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBuiltIn;

  // A single converter instance serves bind and both query paths, so a map written as a string is
  // parsed back by the same rules.
  private final MapTypeConverter __mapTypeConverter = new MapTypeConverter();

  public AppManifestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppManifest = new EntityInsertionAdapter<AppManifest>(__db) {
      @Override
      public String createQuery() {
        // This column order fixes the parameter indices 1 to 6 bound in bind. On a key conflict the
        // existing row is replaced, not kept.
        return "INSERT OR REPLACE INTO `app_manifest` (`builtIn`,`name`,`version`,`logo`,`launchCover`,`onlineEntries`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppManifest value) {
        // SQLite has no boolean type, so builtIn is stored as 1 or 0; the read paths turn any
        // non-zero value back into true.
        final int _tmp = value.getBuiltIn() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersion());
        }
        if (value.getLogo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLogo());
        }
        if (value.getLaunchCover() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLaunchCover());
        }
        // The map is flattened to one string; if the converter yields null the column is stored as
        // SQL NULL.
        final String _tmp_1 = __mapTypeConverter.fromMap(value.getOnlineEntries());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteInvalid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is kept only when both its version and its name equal the arguments. By SQL rules
        // a comparison with NULL is never true, so NULL arguments or NULL columns make that side
        // of the OR delete nothing.
        final String _query = "DELETE FROM app_manifest WHERE version != ? or name != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBuiltIn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only rows stored with builtIn true.
        final String _query = "DELETE FROM app_manifest WHERE builtIn = 1";
        return _query;
      }
    };
  }

  // Nothing needs to be supplied from outside, since the map converter is constructed in its own
  // field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final AppManifest appManifest) {
    __db.assertNotSuspendingTransaction();
    // Wrapping the insert in a transaction means a failure in bind or execution leaves the table
    // unchanged, because setTransactionSuccessful is skipped.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppManifest.insert(appManifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInvalid(final String version, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInvalid.acquire();
    int _argIndex = 1;
    if (version == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    // Parameters are bound before the transaction starts. The statement is released only after
    // endTransaction, so it is not handed out again while still in use.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInvalid.release(_stmt);
    }
  }

  @Override
  public void deleteBuiltIn() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBuiltIn.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBuiltIn.release(_stmt);
    }
  }

  @Override
  public List<AppManifest> queryAll(final String version, final String name) {
    // Only exact matches on both version and name are returned. Since "= NULL" is never true, a
    // null argument yields an empty list. Ordering by builtIn puts stored 0 (false) rows before 1
    // (true) rows.
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    // Acquires a pooled query object sized for two bind arguments; it must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once per query, so the order of columns in SELECT * does not
      // matter; a missing column throws instead of reading the wrong field.
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfLaunchCover = CursorUtil.getColumnIndexOrThrow(_cursor, "launchCover");
      final int _cursorIndexOfOnlineEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineEntries");
      // Presizes the list to the row count, so it does not grow while rows are added.
      final List<AppManifest> _result = new ArrayList<AppManifest>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpLaunchCover;
        if (_cursor.isNull(_cursorIndexOfLaunchCover)) {
          _tmpLaunchCover = null;
        } else {
          _tmpLaunchCover = _cursor.getString(_cursorIndexOfLaunchCover);
        }
        final Map<String, String> _tmpOnlineEntries;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOnlineEntries)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOnlineEntries);
        }
        // toMap also receives the null string when the column is NULL; what it returns for null
        // decides the map stored in the entity.
        _tmpOnlineEntries = __mapTypeConverter.toMap(_tmp_1);
        _item = new AppManifest(_tmpBuiltIn,_tmpName,_tmpVersion,_tmpLogo,_tmpLaunchCover,_tmpOnlineEntries);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are freed here, on success and on any exception
      // thrown while mapping rows.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<AppManifest>> queryAllFlow(final String version, final String name) {
    // This is the same query and binding as queryAll, but here the bound statement outlives this
    // method because the flow reruns it.
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The Callable runs once when the flow is collected and again whenever the app_manifest table
    // is invalidated. Each emission is therefore a fresh full list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_manifest"}, new Callable<List<AppManifest>>() {
      @Override
      public List<AppManifest> call() throws Exception {
        // Each run reuses the same bound _statement, which is why it is released in finalize
        // rather than after the query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
          final int _cursorIndexOfLaunchCover = CursorUtil.getColumnIndexOrThrow(_cursor, "launchCover");
          final int _cursorIndexOfOnlineEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineEntries");
          final List<AppManifest> _result = new ArrayList<AppManifest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpLogo;
            if (_cursor.isNull(_cursorIndexOfLogo)) {
              _tmpLogo = null;
            } else {
              _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            }
            final String _tmpLaunchCover;
            if (_cursor.isNull(_cursorIndexOfLaunchCover)) {
              _tmpLaunchCover = null;
            } else {
              _tmpLaunchCover = _cursor.getString(_cursorIndexOfLaunchCover);
            }
            final Map<String, String> _tmpOnlineEntries;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfOnlineEntries)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfOnlineEntries);
            }
            _tmpOnlineEntries = __mapTypeConverter.toMap(_tmp_1);
            _item = new AppManifest(_tmpBuiltIn,_tmpName,_tmpVersion,_tmpLogo,_tmpLaunchCover,_tmpOnlineEntries);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Returns the pooled query only when the Callable itself is finalized, since every
        // re-emission of the flow needs the statement still bound.
        _statement.release();
      }
    });
  }
}
