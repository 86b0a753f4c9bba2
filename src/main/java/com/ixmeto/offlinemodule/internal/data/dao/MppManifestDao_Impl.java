/*
 * Stores and reads MppManifest records in the mpp_manifest table through Room. Writes use three
 * reusable statement holders built in the constructor, and each write runs inside a database
 * transaction. Reads bind their filter values to a pooled query, walk the cursor, and rebuild each
 * row into a new MppManifest. One shared MapTypeConverter turns the two map fields into column
 * text on the way in and back into maps on the way out. Blocking methods run on the caller's
 * thread and return lists, while the two Flow methods give Room a Callable that runs the query
 * again whenever mpp_manifest changes.
 */
package com.ixmeto.offlinemodule.internal.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter;
import com.ixmeto.offlinemodule.internal.data.model.MppManifest;

import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The database passed to the constructor is fixed for the life of the object. Every adapter and
 * shared statement below is bound to that same database.
 */
public final class MppManifestDao_Impl implements MppManifestDao {
  /**
   * Used for the suspending-transaction check, for opening and closing transactions, and for every
   * query. The Flow builders also receive it so they can watch the table.
   */
  private final RoomDatabase __db;

  /**
   * Binds all eleven columns of an MppManifest for INSERT OR REPLACE. Both insert overloads use
   * this one adapter.
   */
  private final EntityInsertionAdapter<MppManifest> __insertionAdapterOfMppManifest;

  /**
   * Deletes rows that match on env, moduleId and md5 together. The other fields of the manifest
   * passed to delete play no part in which rows are removed.
   */
  private final EntityDeletionOrUpdateAdapter<MppManifest> __deletionAdapterOfMppManifest;

  /**
   * Holds one compiled statement that deleteBuiltIn borrows with acquire and hands back with
   * release. The statement takes no arguments, so nothing has to be rebound between uses.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBuiltIn;

  /**
   * A single converter instance shared by every bind and every read. It turns resourceMap and
   * ruleMap into the text stored in their columns and parses that text back.
   */
  private final MapTypeConverter __mapTypeConverter = new MapTypeConverter();

  /**
   * Only builds the adapters and the shared statement; no SQL runs until one of the methods below
   * is called.
   */
  public MppManifestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMppManifest = new EntityInsertionAdapter<MppManifest>(__db) {
      @Override
      public String createQuery() {
        // If the new row clashes with an existing row on a primary key or unique constraint,
        // SQLite removes the old row and inserts this one. Inserting the same key twice therefore
        // leaves one row holding the newer values. Placeholders 1 to 11 follow this column list,
        // and the bind method must fill them in the same order.
        return "INSERT OR REPLACE INTO `mpp_manifest` (`builtIn`,`env`,`moduleId`,`downloadPath`,`md5`,`version`,`entryUrl`,`upgradeStrategy`,`changelog`,`resourceMap`,`ruleMap`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MppManifest value) {
        // SQLite has no boolean type, so builtIn is stored as 1 or 0. The read methods turn any
        // non-zero value back into true.
        final int _tmp = value.getBuiltIn() ? 1 : 0;
        statement.bindLong(1, _tmp);
        if (value.getEnv() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getEnv());
        }
        if (value.getModuleId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getModuleId());
        }
        if (value.getDownloadPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getDownloadPath());
        }
        if (value.getMd5() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMd5());
        }
        if (value.getVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getVersion());
        }
        if (value.getEntryUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getEntryUrl());
        }
        // upgradeStrategy is a primitive int, so it is bound directly and never as NULL.
        statement.bindLong(8, value.getUpgradeStrategy());
        if (value.getChangelog() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getChangelog());
        }
        // The converter turns the map into one string. If the converter returns null, the column
        // is set to SQL NULL, and the read side then hands that null to toMap.
        final String _tmp_1 = __mapTypeConverter.fromMap(value.getResourceMap());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_1);
        }
        final String _tmp_2 = __mapTypeConverter.fromMap(value.getRuleMap());
        if (_tmp_2 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfMppManifest = new EntityDeletionOrUpdateAdapter<MppManifest>(__db) {
      @Override
      public String createQuery() {
        // In SQL a comparison with NULL is never true. A manifest whose env, moduleId or md5 is
        // null therefore matches no row, and nothing is deleted.
        return "DELETE FROM `mpp_manifest` WHERE `env` = ? AND `moduleId` = ? AND `md5` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MppManifest value) {
        // Parameter positions 1 to 3 match the order env, moduleId, md5 in the WHERE clause, which
        // differs from the column order used by the insert adapter.
        if (value.getEnv() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getEnv());
        }
        if (value.getModuleId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getModuleId());
        }
        if (value.getMd5() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMd5());
        }
      }
    };
    // Built once per DAO. SharedSQLiteStatement lets repeated deleteBuiltIn calls reuse one
    // prepared statement instead of compiling the SQL each time.
    this.__preparedStmtOfDeleteBuiltIn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows whose builtIn flag is 1 (true) are removed by this statement.
        final String _query = "DELETE FROM mpp_manifest WHERE builtIn = 1";
        return _query;
      }
    };
  }

  @Override
  public void insert(final MppManifest manifest) {
    // Room throws IllegalStateException here if the calling thread is running a suspending
    // transaction. Blocking DAO calls like this one have to be made outside such a transaction.
    __db.assertNotSuspendingTransaction();
    // The transaction makes the write all-or-nothing. If the caller already holds a transaction,
    // this one nests inside it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMppManifest.insert(manifest);
      // Without this mark, endTransaction rolls back. An exception thrown by insert skips this
      // line and so undoes the write.
      __db.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is always ended. It commits if it was marked
      // successful and rolls back otherwise.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<MppManifest> manifests) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element keeps none of
      // the list. An empty list commits with no change.
      __insertionAdapterOfMppManifest.insert(manifests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MppManifest manifest) {
    // The same blocking-call check as the insert methods, made before the transaction opens.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the three key fields and runs the DELETE once. If no row matches, nothing is
      // removed and no error is raised.
      __deletionAdapterOfMppManifest.handle(manifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBuiltIn() {
    __db.assertNotSuspendingTransaction();
    // The statement is borrowed before the transaction opens and handed back in finally after it
    // ends. It is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBuiltIn.acquire();
    __db.beginTransaction();
    try {
      // Removes every built-in row in one statement, whatever its module or environment.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Handing the statement back lets the next deleteBuiltIn call reuse the compiled SQL.
      __preparedStmtOfDeleteBuiltIn.release(_stmt);
    }
  }

  @Override
  public List<MppManifest> getAll() {
    // The rows are sorted by SQLite's ordering of the stored version values, not by version-number
    // rules. For text values, descending order places "9.0" ahead of "10.0" because the character
    // '9' sorts after '1'.
    final String _sql = "SELECT * FROM mpp_manifest order by version desc";
    // RoomSQLiteQuery.acquire takes a pooled query object with room for the given number of
    // arguments, here 0. The release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The null argument is the cancellation signal. Without one, the query cannot be cancelled
    // once it starts.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, so the column order produced
      // by SELECT * does not matter. A missing column throws IllegalArgumentException before any
      // row is read.
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      // The list is presized to the row count. An empty table gives an empty list, not null.
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        // Any non-zero integer counts as true; for example, a stored 2 reads back as true and a
        // stored 0 as false.
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        // Each text column is tested with isNull before it is read, so SQL NULL becomes Java null.
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        // Read with getInt and no null check, mirroring the insert side, which always binds a
        // number.
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        // toMap receives null when the column is NULL; the value it returns for null depends on
        // the converter.
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        // Constructor arguments come in the same order as the insert column list: builtIn first
        // and ruleMap last.
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs in finally, so the cursor is closed and the pooled query returned even when
      // converting a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MppManifest> getAllSpecifiedModule(final String moduleId) {
    // A null moduleId is bound as SQL NULL, and moduleId = NULL is never true, so the method then
    // returns an empty list.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    // Checked after binding and before the query runs, the same order used by every blocking read
    // in this class.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MppManifest> getSpecifiedModule(final String moduleId, final String env) {
    // Filters on moduleId and env together. A null in either argument yields an empty list,
    // because an equality test with NULL is never true.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    // The argument index is set by hand before each bind. Each position must match the order of
    // the ? marks in the SQL.
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // From here the row mapping is the same as in getAll; only the WHERE clause and its bindings
    // differ.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MppManifest> getSpecifiedModuleByMd5(final String moduleId, final String env,
      final String md5) {
    // This query has no ORDER BY, so rows come back in whatever order SQLite reads them. The
    // result is still a list, since nothing here stops several rows from sharing the three values.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and md5 = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // md5 is bound as text. A null md5 matches no row, for the same reason as the other arguments.
    _argIndex = 3;
    if (md5 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, md5);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MppManifest> getSpecifiedModuleByVersion(final String moduleId, final String env,
      final String version) {
    // Every row returned shares the same version, so the descending sort does not settle their
    // order relative to one another.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // The version is compared as exact text, so "1.0" and "1.0.0" are different values here.
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      // An empty list means no stored manifest has this module, env and version combination.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<MppManifest>> getSpecifiedModuleFlow(final String moduleId, final String env) {
    // Uses the same SQL and bindings as getSpecifiedModule, but delivers the rows through a Flow.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? order by version desc";
    // The query is built and bound once, when the Flow is requested. Every later run of the
    // Callable reuses these bindings.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // createFlow runs the Callable when the Flow is collected, and again after each change Room
    // reports on mpp_manifest, emitting a new list each time. The false argument means the query
    // does not run inside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"mpp_manifest"}, new Callable<List<MppManifest>>() {
      @Override
      public List<MppManifest> call() throws Exception {
        // The query and row mapping inside the Callable are the same as in the blocking methods.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
          final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
          final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
          final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
          final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
          final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpEnv;
            if (_cursor.isNull(_cursorIndexOfEnv)) {
              _tmpEnv = null;
            } else {
              _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
            }
            final String _tmpModuleId;
            if (_cursor.isNull(_cursorIndexOfModuleId)) {
              _tmpModuleId = null;
            } else {
              _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            }
            final String _tmpDownloadPath;
            if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
              _tmpDownloadPath = null;
            } else {
              _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            }
            final String _tmpMd5;
            if (_cursor.isNull(_cursorIndexOfMd5)) {
              _tmpMd5 = null;
            } else {
              _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpEntryUrl;
            if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
              _tmpEntryUrl = null;
            } else {
              _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
            }
            final int _tmpUpgradeStrategy;
            _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
            final String _tmpChangelog;
            if (_cursor.isNull(_cursorIndexOfChangelog)) {
              _tmpChangelog = null;
            } else {
              _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
            }
            final Map<String, String> _tmpResourceMap;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResourceMap)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
            }
            _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
            final Map<String, String> _tmpRuleMap;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRuleMap)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
            }
            _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
            _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The bound statement has to outlive a single
          // run because the Callable may run again on the next change.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The pooled statement is released only when the garbage collector finalizes the Callable.
        // It stays held for as long as the Flow's Callable is reachable.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<MppManifest>> getSpecifiedModuleByVersionFlow(final String moduleId,
      final String env, final String version) {
    // The Flow form of getSpecifiedModuleByVersion: each emitted list holds only rows with the
    // given version.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    // Any write to mpp_manifest triggers a new query, including writes that touch only rows of
    // other modules.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"mpp_manifest"}, new Callable<List<MppManifest>>() {
      @Override
      public List<MppManifest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
          final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
          final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
          final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
          final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
          final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpEnv;
            if (_cursor.isNull(_cursorIndexOfEnv)) {
              _tmpEnv = null;
            } else {
              _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
            }
            final String _tmpModuleId;
            if (_cursor.isNull(_cursorIndexOfModuleId)) {
              _tmpModuleId = null;
            } else {
              _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            }
            final String _tmpDownloadPath;
            if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
              _tmpDownloadPath = null;
            } else {
              _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            }
            final String _tmpMd5;
            if (_cursor.isNull(_cursorIndexOfMd5)) {
              _tmpMd5 = null;
            } else {
              _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpEntryUrl;
            if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
              _tmpEntryUrl = null;
            } else {
              _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
            }
            final int _tmpUpgradeStrategy;
            _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
            final String _tmpChangelog;
            if (_cursor.isNull(_cursorIndexOfChangelog)) {
              _tmpChangelog = null;
            } else {
              _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
            }
            final Map<String, String> _tmpResourceMap;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResourceMap)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
            }
            _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
            final Map<String, String> _tmpRuleMap;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRuleMap)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
            }
            _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
            _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the other Flow method, only the cursor is closed here, and the statement is kept
          // for the next run.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Returns the statement to the pool only once the Callable is finalized.
        _statement.release();
      }
    });
  }

  @Override
  public List<MppManifest> getSpecifiedModuleByVersionAndBuiltIn(final String moduleId,
      final String env, final String version, final boolean builtIn) {
    // Adds builtIn to the version filter. The boolean argument is compared against the 1 or 0
    // stored by the insert adapter.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? and builtIn = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    _argIndex = 4;
    // Converted the same way as on insert, so true matches rows stored with 1 and false matches
    // rows stored with 0.
    final int _tmp = builtIn ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBuiltIn);
        // The locals are numbered from _tmp_1 here because _tmp already holds the builtIn
        // argument; the conversion itself matches the other reads.
        _tmpBuiltIn = _tmp_1 != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        // The maps go through the same toMap path as in every other read, only under different
        // local names.
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_2);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_3);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released here, after a single run, because this method does not return a
      // Flow.
      _statement.release();
    }
  }

  /**
   * Returns an empty list: this DAO asks for no converter instances from outside and creates its
   * MapTypeConverter itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
