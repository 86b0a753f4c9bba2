/*
 * Builds the Room open helper for the offline module's database: creation makes the app_manifest
 * and mpp_manifest tables plus Room's master table holding the identity hash, and opening wires
 * the invalidation tracker and runs registered callbacks. DAOs are built lazily, once per database
 * instance, under double-checked locking, and clearAllTables empties both tables in one
 * transaction.
 */
package com.ixmeto.offlinemodule.internal.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixmeto.offlinemodule.BuildConfig;
import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao;
import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao_Impl;
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao;
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AppDatabase that Room.databaseBuilder loads by name: it creates the app_manifest and
 * mpp_manifest tables of the two entities and hands out their DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Written to Room's master table at creation and passed as both the identity and legacy hash the
   * helper compares on open.
   */
  private static final String IDENTITY_HASH = "5b0b1ad7c1a4e3c9a2f1e0d8b7c6a5f4";

  /**
   * volatile so the unlocked read in appManifestDao sees a fully built DAO published by another
   * thread.
   */
  private volatile AppManifestDao _appManifestDao;

  private volatile MppManifestDao _mppManifestDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries BuildConfig.DB_VERSION, the version SQLite compares with the one stored
    // in the file on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(BuildConfig.DB_VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Composite primary keys: one row per name, version and builtIn for apps, and per env,
        // moduleId and md5 for modules; NOT NULL columns reject rows missing those values.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_manifest` (`builtIn` INTEGER NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `logo` TEXT, `launchCover` TEXT, `onlineEntries` TEXT NOT NULL, PRIMARY KEY(`name`, `version`, `builtIn`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mpp_manifest` (`builtIn` INTEGER NOT NULL, `env` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `downloadPath` TEXT, `md5` TEXT NOT NULL, `version` TEXT NOT NULL, `entryUrl` TEXT NOT NULL, `upgradeStrategy` INTEGER NOT NULL, `changelog` TEXT, `resourceMap` TEXT, `ruleMap` TEXT, PRIMARY KEY(`env`, `moduleId`, `md5`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both tables, then tells each registered callback a destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `app_manifest`");
        _db.execSQL("DROP TABLE IF EXISTS `mpp_manifest`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker and callbacks run, so work they start on this
        // database finds the open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The platform helper gets the configured name and this callback, so creation, upgrade and
    // open all pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so both maps are empty and only the two entity tables are
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_manifest", "mpp_manifest");
  }

  @Override
  public void clearAllTables() {
    // Rejects main-thread calls unless the builder allowed them.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // endTransaction in finally rolls both deletes back unless setTransactionSuccessful was
      // reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_manifest`");
      _db.execSQL("DELETE FROM `mpp_manifest`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO class to the converter list its implementation reports.
    _typeConvertersMap.put(AppManifestDao.class, AppManifestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MppManifestDao.class, MppManifestDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AppManifestDao appManifestDao() {
    // Unlocked fast path; the second null check inside the lock keeps two threads from each
    // building a DAO.
    if (_appManifestDao != null) {
      return _appManifestDao;
    }
    synchronized (this) {
      if (_appManifestDao == null) {
        _appManifestDao = new AppManifestDao_Impl(this);
      }
      return _appManifestDao;
    }
  }

  @Override
  public MppManifestDao mppManifestDao() {
    // Same double-checked pattern as appManifestDao.
    if (_mppManifestDao != null) {
      return _mppManifestDao;
    }
    synchronized (this) {
      if (_mppManifestDao == null) {
        _mppManifestDao = new MppManifestDao_Impl(this);
      }
      return _mppManifestDao;
    }
  }
}
