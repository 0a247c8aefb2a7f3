/*
 * Implements the Room database for four tables, user, class, grade and chapter, at schema version
 * 5. Each DAO accessor builds its implementation once per database object and caches it behind a
 * double-checked lock. createOpenHelper hands Room a delegate that creates, drops and validates
 * the tables and, on open, stores the connection and starts invalidation tracking before app
 * callbacks run. createInvalidationTracker and clearAllTables both work over the same four table
 * names.
 */
package com.selrifen.www.selflearning.db;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.room.InvalidationTracker;

import com.selrifen.www.selflearning.db.dao.SchoolDao;
import com.selrifen.www.selflearning.db.dao.SchoolDaoImpl;
import com.selrifen.www.selflearning.db.dao.UserDao;
import com.selrifen.www.selflearning.db.dao.UserDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据库实现对象
 *
 * @Package com.selrifen.www.selflearning.db
 * @Description data base implement
 */
public final class MyDatabase_Impl extends MyDatabase {

    /**
     * Written once under the lock in userDao(); volatile makes a reader that skips the lock see
     * the finished UserDaoImpl, not a partly built one.
     */
    private volatile UserDao userDaoCache;

    /**
     * Same rule as userDaoCache, for schoolDao().
     */
    private volatile SchoolDao schoolDaoCache;

    @Override
    public SchoolDao schoolDao() {
        // Fast path with no lock once the cache is set. On the first calls, threads queue on this
        // object and the null check is repeated inside, so two racing threads still get the same
        // SchoolDaoImpl.
        if (schoolDaoCache != null) {
            return schoolDaoCache;
        } else {
            synchronized (this) {
                if (schoolDaoCache == null) {
                    schoolDaoCache = new SchoolDaoImpl(this);
                }
                return schoolDaoCache;
            }
        }
    }

    @Override
    public UserDao userDao() {
        // Same double-checked pattern as schoolDao(), with its own field but the same lock object.
        if (userDaoCache != null) {
            return userDaoCache;
        } else {
            synchronized (this) {
                if (userDaoCache == null) {
                    userDaoCache = new UserDaoImpl(this);
                }
                return userDaoCache;
            }
        }
    }

    // 清空所有表
    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the database was built to allow main-thread queries.
        super.assertNotMainThread();
        androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The deletes share one transaction: if any throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back, so no table is left half cleared.
            super.beginTransaction();
            // The four DELETEs cover every table named in createInvalidationTracker(). A table added to the schema needs
            // its own DELETE here, or its rows survive a clear.
            _db.execSQL("DELETE FROM `user`");
            _db.execSQL("DELETE FROM `class`");
            _db.execSQL("DELETE FROM `grade`");
            _db.execSQL("DELETE FROM `chapter`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even after a failure. The checkpoint copies the write-ahead log into the main
            // file, and its cursor is closed at once because only the side effect is wanted.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. If clearAllTables was called within a
            // caller's transaction, endTransaction closes only the nested level, inTransaction
            // stays true and VACUUM is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // 跟踪四张表的变化
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views; the
        // trailing names are the tables whose writes notify observers.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","class","grade","chapter");
    }

    // 创建数据库帮助对象，数据库版本 5
    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        // Delegate(5) sets the schema version. The first hash equals the one createAllTables
        // stores in room_master_table; on open Room compares the stored hash and refuses a
        // database whose hash matches neither this one nor the second, legacy hash.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            // 建表
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Each column list must agree with what validateMigration() expects, including NOT NULL and
                // primary-key positions. IF NOT EXISTS makes the call a no-op for a table that
                // already exists.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`userId` TEXT NOT NULL, `loginName` TEXT, `realname` TEXT, `sex` TEXT, `birthday` TEXT, `mobile` TEXT, `email` TEXT, `schoolId` TEXT, `parentId` TEXT, `childId` TEXT, `defaultRoleCode` TEXT, `isIni` TEXT, `schoolName` TEXT, `classId` TEXT, `studentNo` TEXT, `className` TEXT, `gradeName` TEXT, `photoPath` TEXT, PRIMARY KEY(`userId`))");
                // gradeLevel is NOT NULL because SchoolClass stores it as an int. Here date comes
                // after gradeLevel, unlike the field order, which does not matter because the
                // checks match columns by name.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `class` (`classId` TEXT NOT NULL, `schoolId` TEXT, `className` TEXT, `gradeLevel` INTEGER NOT NULL, `date` TEXT, PRIMARY KEY(`classId`))");
                // Column order in PRIMARY KEY(schoolId, gradeLevel) gives schoolId key position 1
                // and gradeLevel position 2, the values validateMigration expects.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `grade` (`schoolId` TEXT NOT NULL, `gradeLevel` INTEGER NOT NULL, `gradeName` TEXT, PRIMARY KEY(`schoolId`, `gradeLevel`))");
                // The key order is textBookCode, userId, class_id, which sets the key positions 1,
                // 2, 3 checked in validateMigration().
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chapter` (`userId` TEXT NOT NULL, `score` REAL NOT NULL, `textBookCode` TEXT NOT NULL, `parentCode` TEXT, `useTime` INTEGER NOT NULL, `textBookName` TEXT, `goal_total` INTEGER NOT NULL, `goal_learned_count` INTEGER NOT NULL, `goal_unknown_count` INTEGER NOT NULL, `goal_not_learned_count` INTEGER NOT NULL, `class_id` TEXT NOT NULL, PRIMARY KEY(`textBookCode`, `userId`, `class_id`))");
                // Single bookkeeping row at the fixed id 42; INSERT OR REPLACE overwrites an older
                // hash instead of failing on the existing id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '31029cbf28cdc5c62404b82ef4e630ba')");
            }

            // 删表
            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Drops only the four entity tables; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `user`");
                _db.execSQL("DROP TABLE IF EXISTS `class`");
                _db.execSQL("DROP TABLE IF EXISTS `grade`");
                _db.execSQL("DROP TABLE IF EXISTS `chapter`");
            }

            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callback was registered; otherwise each callback's
                // onCreate runs in registration order.
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int _size = MyDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        MyDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // The database is stored in mDatabase before internalInitInvalidationTracker(_db) and before the loop, so those
                // later steps run after it is set.
                MyDatabase_Impl.this.mDatabase = _db;
                // Tracking is set up on this connection before any callback's onOpen, so writes a
                // callback makes there already notify observers.
                MyDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int _size = MyDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        MyDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Drops any FTS sync triggers before migrations touch the tables.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            // 校验各表结构与实体一致
            @Override
            protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Each table is checked the same way: build the expected TableInfo from name,
                // type, not-null flag and primary-key position (0 means not in the key), read the
                // real one with TableInfo.read, and throw IllegalStateException listing both on
                // the first mismatch. For userId, ("TEXT", true, 1) means TEXT NOT NULL and the
                // first key column.
                final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(18);
                _columnsUser.put("userId", new TableInfo.Column("userId", "TEXT", true, 1));
                _columnsUser.put("loginName", new TableInfo.Column("loginName", "TEXT", false, 0));
                _columnsUser.put("realname", new TableInfo.Column("realname", "TEXT", false, 0));
                _columnsUser.put("sex", new TableInfo.Column("sex", "TEXT", false, 0));
                _columnsUser.put("birthday", new TableInfo.Column("birthday", "TEXT", false, 0));
                _columnsUser.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
                _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
                _columnsUser.put("schoolId", new TableInfo.Column("schoolId", "TEXT", false, 0));
                _columnsUser.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0));
                _columnsUser.put("childId", new TableInfo.Column("childId", "TEXT", false, 0));
                _columnsUser.put("defaultRoleCode", new TableInfo.Column("defaultRoleCode", "TEXT", false, 0));
                _columnsUser.put("isIni", new TableInfo.Column("isIni", "TEXT", false, 0));
                _columnsUser.put("schoolName", new TableInfo.Column("schoolName", "TEXT", false, 0));
                _columnsUser.put("classId", new TableInfo.Column("classId", "TEXT", false, 0));
                _columnsUser.put("studentNo", new TableInfo.Column("studentNo", "TEXT", false, 0));
                _columnsUser.put("className", new TableInfo.Column("className", "TEXT", false, 0));
                _columnsUser.put("gradeName", new TableInfo.Column("gradeName", "TEXT", false, 0));
                _columnsUser.put("photoPath", new TableInfo.Column("photoPath", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
                final TableInfo _existingUser = TableInfo.read(_db, "user");
                // Any difference, such as a migration that left userId nullable or added an extra
                // column, makes equals false, and opening the database fails.
                if (!_infoUser.equals(_existingUser)) {
                    throw new IllegalStateException("Migration didn't properly handle user(com.selrifen.www.selflearning.data.entity.User).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                final HashMap<String, TableInfo.Column> _columnsClass = new HashMap<String, TableInfo.Column>(5);
                _columnsClass.put("classId", new TableInfo.Column("classId", "TEXT", true, 1));
                _columnsClass.put("schoolId", new TableInfo.Column("schoolId", "TEXT", false, 0));
                _columnsClass.put("className", new TableInfo.Column("className", "TEXT", false, 0));
                // true because an int field can't hold null; a migrated table with a nullable
                // gradeLevel fails here.
                _columnsClass.put("gradeLevel", new TableInfo.Column("gradeLevel", "INTEGER", true, 0));
                _columnsClass.put("date", new TableInfo.Column("date", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysClass = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesClass = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoClass = new TableInfo("class", _columnsClass, _foreignKeysClass, _indicesClass);
                final TableInfo _existingClass = TableInfo.read(_db, "class");
                if (!_infoClass.equals(_existingClass)) {
                    throw new IllegalStateException("Migration didn't properly handle class(com.selrifen.www.selflearning.data.entity.SchoolClass).\n"
                            + " Expected:\n" + _infoClass + "\n"
                            + " Found:\n" + _existingClass);
                }
                final HashMap<String, TableInfo.Column> _columnsGrade = new HashMap<String, TableInfo.Column>(3);
                // Positions 1 and 2 follow PRIMARY KEY(schoolId, gradeLevel); a table keyed in the
                // other order fails the check.
                _columnsGrade.put("schoolId", new TableInfo.Column("schoolId", "TEXT", true, 1));
                _columnsGrade.put("gradeLevel", new TableInfo.Column("gradeLevel", "INTEGER", true, 2));
                _columnsGrade.put("gradeName", new TableInfo.Column("gradeName", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGrade = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGrade = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGrade = new TableInfo("grade", _columnsGrade, _foreignKeysGrade, _indicesGrade);
                final TableInfo _existingGrade = TableInfo.read(_db, "grade");
                if (!_infoGrade.equals(_existingGrade)) {
                    throw new IllegalStateException("Migration didn't properly handle grade(com.selrifen.www.selflearning.data.entity.SchoolGrade).\n"
                            + " Expected:\n" + _infoGrade + "\n"
                            + " Found:\n" + _existingGrade);
                }
                final HashMap<String, TableInfo.Column> _columnsChapter = new HashMap<String, TableInfo.Column>(11);
                // Column order and key order differ: userId is the table's first column yet the
                // second key column.
                _columnsChapter.put("userId", new TableInfo.Column("userId", "TEXT", true, 2));
                _columnsChapter.put("score", new TableInfo.Column("score", "REAL", true, 0));
                _columnsChapter.put("textBookCode", new TableInfo.Column("textBookCode", "TEXT", true, 1));
                _columnsChapter.put("parentCode", new TableInfo.Column("parentCode", "TEXT", false, 0));
                _columnsChapter.put("useTime", new TableInfo.Column("useTime", "INTEGER", true, 0));
                _columnsChapter.put("textBookName", new TableInfo.Column("textBookName", "TEXT", false, 0));
                _columnsChapter.put("goal_total", new TableInfo.Column("goal_total", "INTEGER", true, 0));
                _columnsChapter.put("goal_learned_count", new TableInfo.Column("goal_learned_count", "INTEGER", true, 0));
                _columnsChapter.put("goal_unknown_count", new TableInfo.Column("goal_unknown_count", "INTEGER", true, 0));
                _columnsChapter.put("goal_not_learned_count", new TableInfo.Column("goal_not_learned_count", "INTEGER", true, 0));
                _columnsChapter.put("class_id", new TableInfo.Column("class_id", "TEXT", true, 3));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChapter = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChapter = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChapter = new TableInfo("chapter", _columnsChapter, _foreignKeysChapter, _indicesChapter);
                final TableInfo _existingChapter = TableInfo.read(_db, "chapter");
                if (!_infoChapter.equals(_existingChapter)) {
                    throw new IllegalStateException("Migration didn't properly handle chapter(com.selrifen.www.selflearning.data.bean.Chapter).\n"
                            + " Expected:\n" + _infoChapter + "\n"
                            + " Found:\n" + _existingChapter);
                }
            }

            // Nothing runs after migrations finish.
            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase in) {
            }
        }, "31029cbf28cdc5c62404b82ef4e630ba", "a1a684ed32c567d4c5a10f11521f9676");
        // Wraps the callback with the context and file name from the Room configuration; a null
        // name opens an in-memory database.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory only builds the helper; the file is opened, and the callback's create,
        // migrate and open steps run, on the first database access.
        final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }
}
