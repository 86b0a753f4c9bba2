package com.ixmeto.offlinemodule.internal.data.dao;

import android.database.Cursor;

import b2.n_2;
import b2.p0_2;
import b2.s0_2;
import b2.s_2;
import b2.v0_2;

import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter;
import com.ixmeto.offlinemodule.internal.data.model.AppManifest;

import d2.b_2;
import d2.c_2;

import e2.k_2;

import hf.g_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppManifestDao_Impl implements AppManifestDao {
  private final p0_2 __db;

  private final s_2<AppManifest> __insertionAdapterOfAppManifest;

  private final v0_2 __preparedStmtOfDeleteInvalid;

  private final v0_2 __preparedStmtOfDeleteBuiltIn;

  private final MapTypeConverter __mapTypeConverter = new MapTypeConverter();

  public AppManifestDao_Impl(p0_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppManifest = new s_2<AppManifest>(__db) {
      @Override
      public String d() {
        // This column order fixes the parameter indices 1 to 6 bound in g. On a key conflict the
        // existing row is replaced, not kept.
        return "INSERT OR REPLACE INTO `app_manifest` (`builtIn`,`name`,`version`,`logo`,`launchCover`,`onlineEntries`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void g(k_2 stmt, AppManifest value) {
        // The boolean is stored as 1 or 0, and reading treats any nonzero value as true.
        final int _tmp = value.getBuiltIn() ? 1 : 0;
        stmt.W(1, _tmp);
        if (value.getName() == null) {
          stmt.q0(2);
        } else {
          stmt.i(2, value.getName());
        }
        if (value.getVersion() == null) {
          stmt.q0(3);
        } else {
          stmt.i(3, value.getVersion());
        }
        if (value.getLogo() == null) {
          stmt.q0(4);
        } else {
          stmt.i(4, value.getLogo());
        }
        if (value.getLaunchCover() == null) {
          stmt.q0(5);
        } else {
          stmt.i(5, value.getLaunchCover());
        }
        // onlineEntries is stored as the string fromMap returns and read back through toMap, so
        // both must agree on the format.
        final String _tmp_1 = __mapTypeConverter.fromMap(value.getOnlineEntries());
        if (_tmp_1 == null) {
          stmt.q0(6);
        } else {
          stmt.i(6, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteInvalid = new v0_2(__db) {
      @Override
      public String d() {
        // Removes every row whose version or name differs from the arguments, so only rows
        // matching both survive. Example: with rows (1.0, a), (2.0, a) and (2.0, b), the arguments
        // 2.0 and a leave only (2.0, a). In SQL a comparison with NULL is never true, so a null
        // argument or a NULL column deletes a row only when the other column differs.
        final String _query = "DELETE FROM app_manifest WHERE version != ? or name != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBuiltIn = new v0_2(__db) {
      @Override
      public String d() {
        // Removes only rows stored with builtIn false.
        final String _query = "DELETE FROM app_manifest WHERE builtIn = 0";
        return _query;
      }
    };
  }

  // MapTypeConverter is created directly as a field, so no converter class is listed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final AppManifest appManifest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppManifest.i(appManifest);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed even when the write throws.
      // The write is marked successful only if nothing throws before setTransactionSuccessful.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInvalid(final String version, final String name) {
    __db.assertNotSuspendingTransaction();
    final k_2 _stmt = __preparedStmtOfDeleteInvalid.a();
    int _argIndex = 1;
    if (version == null) {
      _stmt.q0(_argIndex);
    } else {
      _stmt.i(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.q0(_argIndex);
    } else {
      _stmt.i(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.B();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is passed back after endTransaction on both success and failure.
      __preparedStmtOfDeleteInvalid.f(_stmt);
    }
  }

  @Override
  public void deleteBuiltIn() {
    __db.assertNotSuspendingTransaction();
    final k_2 _stmt = __preparedStmtOfDeleteBuiltIn.a();
    __db.beginTransaction();
    try {
      _stmt.B();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBuiltIn.f(_stmt);
    }
  }

  @Override
  public List<AppManifest> queryAll(final String version, final String name) {
    // Equality with NULL never holds in SQL, so a null version or name returns an empty list. Rows
    // with builtIn 0 come before rows with builtIn 1.
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    final s0_2 _statement = s0_2.f(_sql, 2);
    int _argIndex = 1;
    if (version == null) {
      _statement.q0(_argIndex);
    } else {
      _statement.i(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.q0(_argIndex);
    } else {
      _statement.i(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = b_2.e(_cursor, "builtIn");
      final int _cursorIndexOfName = b_2.e(_cursor, "name");
      final int _cursorIndexOfVersion = b_2.e(_cursor, "version");
      final int _cursorIndexOfLogo = b_2.e(_cursor, "logo");
      final int _cursorIndexOfLaunchCover = b_2.e(_cursor, "launchCover");
      final int _cursorIndexOfOnlineEntries = b_2.e(_cursor, "onlineEntries");
      // getCount only presizes the list. An empty result gives an empty list, never null.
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
        // toMap is also called when the column is NULL, with a null argument.
        _tmpOnlineEntries = __mapTypeConverter.toMap(_tmp_1);
        _item = new AppManifest(_tmpBuiltIn,_tmpName,_tmpVersion,_tmpLogo,_tmpLaunchCover,_tmpOnlineEntries);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor and the statement are both released whether the mapping succeeds or throws.
      _statement.k();
    }
  }

  @Override
  public g_2<List<AppManifest>> queryAllFlow(final String version, final String name) {
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    final s0_2 _statement = s0_2.f(_sql, 2);
    int _argIndex = 1;
    if (version == null) {
      _statement.q0(_argIndex);
    } else {
      _statement.i(_argIndex, version);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.q0(_argIndex);
    } else {
      _statement.i(_argIndex, name);
    }
    return n_2.a(__db, false, new String[] {"app_manifest"}, new Callable<List<AppManifest>>() {
      @Override
      public List<AppManifest> call() throws Exception {
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = b_2.e(_cursor, "builtIn");
          final int _cursorIndexOfName = b_2.e(_cursor, "name");
          final int _cursorIndexOfVersion = b_2.e(_cursor, "version");
          final int _cursorIndexOfLogo = b_2.e(_cursor, "logo");
          final int _cursorIndexOfLaunchCover = b_2.e(_cursor, "launchCover");
          final int _cursorIndexOfOnlineEntries = b_2.e(_cursor, "onlineEntries");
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
        // The statement is released only here and not after each call, so every call reruns the
        // query with the same bound arguments.
        _statement.k();
      }
    });
  }
}
