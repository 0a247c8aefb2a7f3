package com.selrifen.www.selflearning.db;

import androidx.room.d0;
import androidx.room.s0.f;
import androidx.room.u;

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
     * Volatile so that a DAO built under the lock by one thread is seen fully constructed by
     * another thread reading without the lock.
     */
    private volatile UserDao userDaoCache;

    private volatile SchoolDao schoolDaoCache;

    /**
     * Double-checked lazy creation: the unlocked read serves the usual case, and the second check
     * under the lock stops two threads from each building a SchoolDaoImpl. Both getters lock on
     * this, so they also wait on each other.
     */
    @Override
    public SchoolDao getSchoolDao() {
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
    public UserDao getUserDao() {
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
    public void d() {
        super.a();
        a.j.a.c_2 _db = super.k().b();
        try {
            super.c();
            // The four DELETEs cover every table named in f(). A table added to the schema needs
            // its own DELETE here, or its rows survive a clear.
            _db.c("DELETE FROM `user`");
            _db.c("DELETE FROM `class`");
            _db.c("DELETE FROM `grade`");
            _db.c("DELETE FROM `chapter`");
            super.q();
        } finally {
            super.g();
            _db.e("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.W()) {
                _db.c("VACUUM");
            }
        }
    }

    // 跟踪四张表的变化
    @Override
    protected u f() {
        // Both maps are empty because the schema defines no views. The table names passed after
        // them must match the tables created in the open callback.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new u(this, _shadowTablesMap, _viewTables, "user","class","grade","chapter");
    }

    // 创建数据库帮助对象，数据库版本 5
    @Override
    protected a.j.a.d_2 a(androidx.room.e_2 configuration) {
        // The identity hash written into room_master_table repeats the first string passed after
        // this callback. The two must stay equal, and both belong to this exact set of CREATE
        // statements.
        final d0 _openCallback = new d0(configuration, new d0.a_2(5) {
            // 建表
            @Override
            public void a(a.j.a.c_2 _db) {
                // Each column list must agree with what g() expects, including NOT NULL and
                // primary-key positions. IF NOT EXISTS makes the call a no-op for a table that
                // already exists.
                _db.c("CREATE TABLE IF NOT EXISTS `user` (`userId` TEXT NOT NULL, `loginName` TEXT, `realname` TEXT, `sex` TEXT, `birthday` TEXT, `mobile` TEXT, `email` TEXT, `schoolId` TEXT, `parentId` TEXT, `childId` TEXT, `defaultRoleCode` TEXT, `isIni` TEXT, `schoolName` TEXT, `classId` TEXT, `studentNo` TEXT, `className` TEXT, `gradeName` TEXT, `photoPath` TEXT, PRIMARY KEY(`userId`))");
                _db.c("CREATE TABLE IF NOT EXISTS `class` (`classId` TEXT NOT NULL, `schoolId` TEXT, `className` TEXT, `gradeLevel` INTEGER NOT NULL, `date` TEXT, PRIMARY KEY(`classId`))");
                _db.c("CREATE TABLE IF NOT EXISTS `grade` (`schoolId` TEXT NOT NULL, `gradeLevel` INTEGER NOT NULL, `gradeName` TEXT, PRIMARY KEY(`schoolId`, `gradeLevel`))");
                // The key order is textBookCode, userId, class_id, which sets the key positions 1,
                // 2, 3 checked in g().
                _db.c("CREATE TABLE IF NOT EXISTS `chapter` (`userId` TEXT NOT NULL, `score` REAL NOT NULL, `textBookCode` TEXT NOT NULL, `parentCode` TEXT, `useTime` INTEGER NOT NULL, `textBookName` TEXT, `goal_total` INTEGER NOT NULL, `goal_learned_count` INTEGER NOT NULL, `goal_unknown_count` INTEGER NOT NULL, `goal_not_learned_count` INTEGER NOT NULL, `class_id` TEXT NOT NULL, PRIMARY KEY(`textBookCode`, `userId`, `class_id`))");
                _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE overwrites the single row with this id, so running creation again
                // still leaves one hash row.
                _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '31029cbf28cdc5c62404b82ef4e630ba')");
            }

            // 删表
            @Override
            public void b(a.j.a.c_2 _db) {
                // Drops the same four tables created above. A table added there needs a matching
                // drop here.
                _db.c("DROP TABLE IF EXISTS `user`");
                _db.c("DROP TABLE IF EXISTS `class`");
                _db.c("DROP TABLE IF EXISTS `grade`");
                _db.c("DROP TABLE IF EXISTS `chapter`");
            }

            @Override
            protected void c(a.j.a.c_2 _db) {
                if (MyDatabase_Impl.this.h != null) {
                    int _size = MyDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        MyDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(a.j.a.c_2 _db) {
                // The database is stored in a_5 before this.a(_db) and before the loop, so those
                // later steps run after it is set.
                MyDatabase_Impl.this.a_5 = _db;
                MyDatabase_Impl.this.a(_db);
                if (MyDatabase_Impl.this.h != null) {
                    int _size = MyDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        MyDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void f(a.j.a.c_2 _db) {
                androidx.room.s0.b_2.a(_db);
            }

            // 校验各表结构与实体一致
            @Override
            protected void g(a.j.a.c_2 _db) {
                // Each entry mirrors the CREATE statement: the third argument follows NOT NULL,
                // and the fourth is the column's place in the primary key, 0 if it is not in the
                // key. The initial capacity equals the column count, 18 here.
                final HashMap<String, f.a_2> _columnsUser = new HashMap<String, f.a_2>(18);
                _columnsUser.put("userId", new f.a_2("userId", "TEXT", true, 1));
                _columnsUser.put("loginName", new f.a_2("loginName", "TEXT", false, 0));
                _columnsUser.put("realname", new f.a_2("realname", "TEXT", false, 0));
                _columnsUser.put("sex", new f.a_2("sex", "TEXT", false, 0));
                _columnsUser.put("birthday", new f.a_2("birthday", "TEXT", false, 0));
                _columnsUser.put("mobile", new f.a_2("mobile", "TEXT", false, 0));
                _columnsUser.put("email", new f.a_2("email", "TEXT", false, 0));
                _columnsUser.put("schoolId", new f.a_2("schoolId", "TEXT", false, 0));
                _columnsUser.put("parentId", new f.a_2("parentId", "TEXT", false, 0));
                _columnsUser.put("childId", new f.a_2("childId", "TEXT", false, 0));
                _columnsUser.put("defaultRoleCode", new f.a_2("defaultRoleCode", "TEXT", false, 0));
                _columnsUser.put("isIni", new f.a_2("isIni", "TEXT", false, 0));
                _columnsUser.put("schoolName", new f.a_2("schoolName", "TEXT", false, 0));
                _columnsUser.put("classId", new f.a_2("classId", "TEXT", false, 0));
                _columnsUser.put("studentNo", new f.a_2("studentNo", "TEXT", false, 0));
                _columnsUser.put("className", new f.a_2("className", "TEXT", false, 0));
                _columnsUser.put("gradeName", new f.a_2("gradeName", "TEXT", false, 0));
                _columnsUser.put("photoPath", new f.a_2("photoPath", "TEXT", false, 0));
                final HashSet<f.b_2> _foreignKeysUser = new HashSet<f.b_2>(0);
                final HashSet<f.d_2> _indicesUser = new HashSet<f.d_2>(0);
                final f _infoUser = new f("user", _columnsUser, _foreignKeysUser, _indicesUser);
                final f _existingUser = f.a(_db, "user");
                // Any difference from the table read from the file throws and stops the open
                // instead of running on a mismatched schema. The message prints both forms.
                if (!_infoUser.equals(_existingUser)) {
                    throw new IllegalStateException("Migration didn't properly handle user(com.selrifen.www.selflearning.data.entity.User).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                final HashMap<String, f.a_2> _columnsClass = new HashMap<String, f.a_2>(5);
                _columnsClass.put("classId", new f.a_2("classId", "TEXT", true, 1));
                _columnsClass.put("schoolId", new f.a_2("schoolId", "TEXT", false, 0));
                _columnsClass.put("className", new f.a_2("className", "TEXT", false, 0));
                _columnsClass.put("gradeLevel", new f.a_2("gradeLevel", "INTEGER", true, 0));
                _columnsClass.put("date", new f.a_2("date", "TEXT", false, 0));
                final HashSet<f.b_2> _foreignKeysClass = new HashSet<f.b_2>(0);
                final HashSet<f.d_2> _indicesClass = new HashSet<f.d_2>(0);
                final f _infoClass = new f("class", _columnsClass, _foreignKeysClass, _indicesClass);
                final f _existingClass = f.a(_db, "class");
                if (!_infoClass.equals(_existingClass)) {
                    throw new IllegalStateException("Migration didn't properly handle class(com.selrifen.www.selflearning.data.entity.SchoolClass).\n"
                            + " Expected:\n" + _infoClass + "\n"
                            + " Found:\n" + _existingClass);
                }
                final HashMap<String, f.a_2> _columnsGrade = new HashMap<String, f.a_2>(3);
                _columnsGrade.put("schoolId", new f.a_2("schoolId", "TEXT", true, 1));
                // The key is declared as (schoolId, gradeLevel), so schoolId is position 1 and
                // gradeLevel is position 2.
                _columnsGrade.put("gradeLevel", new f.a_2("gradeLevel", "INTEGER", true, 2));
                _columnsGrade.put("gradeName", new f.a_2("gradeName", "TEXT", false, 0));
                final HashSet<f.b_2> _foreignKeysGrade = new HashSet<f.b_2>(0);
                final HashSet<f.d_2> _indicesGrade = new HashSet<f.d_2>(0);
                final f _infoGrade = new f("grade", _columnsGrade, _foreignKeysGrade, _indicesGrade);
                final f _existingGrade = f.a(_db, "grade");
                if (!_infoGrade.equals(_existingGrade)) {
                    throw new IllegalStateException("Migration didn't properly handle grade(com.selrifen.www.selflearning.data.entity.SchoolGrade).\n"
                            + " Expected:\n" + _infoGrade + "\n"
                            + " Found:\n" + _existingGrade);
                }
                final HashMap<String, f.a_2> _columnsChapter = new HashMap<String, f.a_2>(11);
                // userId is 2 and class_id is 3 because the key lists textBookCode, userId,
                // class_id. Key order, not column order, sets these numbers.
                _columnsChapter.put("userId", new f.a_2("userId", "TEXT", true, 2));
                _columnsChapter.put("score", new f.a_2("score", "REAL", true, 0));
                _columnsChapter.put("textBookCode", new f.a_2("textBookCode", "TEXT", true, 1));
                _columnsChapter.put("parentCode", new f.a_2("parentCode", "TEXT", false, 0));
                _columnsChapter.put("useTime", new f.a_2("useTime", "INTEGER", true, 0));
                _columnsChapter.put("textBookName", new f.a_2("textBookName", "TEXT", false, 0));
                _columnsChapter.put("goal_total", new f.a_2("goal_total", "INTEGER", true, 0));
                _columnsChapter.put("goal_learned_count", new f.a_2("goal_learned_count", "INTEGER", true, 0));
                _columnsChapter.put("goal_unknown_count", new f.a_2("goal_unknown_count", "INTEGER", true, 0));
                _columnsChapter.put("goal_not_learned_count", new f.a_2("goal_not_learned_count", "INTEGER", true, 0));
                _columnsChapter.put("class_id", new f.a_2("class_id", "TEXT", true, 3));
                final HashSet<f.b_2> _foreignKeysChapter = new HashSet<f.b_2>(0);
                final HashSet<f.d_2> _indicesChapter = new HashSet<f.d_2>(0);
                final f _infoChapter = new f("chapter", _columnsChapter, _foreignKeysChapter, _indicesChapter);
                final f _existingChapter = f.a(_db, "chapter");
                if (!_infoChapter.equals(_existingChapter)) {
                    throw new IllegalStateException("Migration didn't properly handle chapter(com.selrifen.www.selflearning.data.bean.Chapter).\n"
                            + " Expected:\n" + _infoChapter + "\n"
                            + " Found:\n" + _existingChapter);
                }
            }

            @Override
            public void e(a.j.a.c_2 in) {
            }
        }, "31029cbf28cdc5c62404b82ef4e630ba", "a1a684ed32c567d4c5a10f11521f9676");
        final a.j.a.d_2.b_2 _sqliteConfig = a.j.a.d_2.b_2
                .a(configuration.b)
                .a(configuration.c)
                .a(_openCallback)
                .a();
        final a.j.a.d_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }
}
