/*
 * Implements UserDao on a Room database: it stores User and Chapter rows, updates and deletes
 * users, and reads them back either once or as RxJava Flowables that re-query when their table
 * changes. The constructor builds one reusable insert or update adapter, or one shared statement,
 * per kind of write, all tied to the same RoomDatabase. Each write method wraps its single
 * statement in begin, setTransactionSuccessful and end, so an exception rolls the write back.
 * Reads bind their arguments into a pooled RoomSQLiteQuery, run it through DBUtil.query and copy
 * each looked-up column of every cursor row into a new entity by column name. One-shot reads
 * release the query in a finally block, while Flowable reads keep it for repeated runs and release
 * it only when their Callable is finalized.
 */
package com.selrifen.www.selflearning.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selrifen.www.selflearning.data.bean.Chapter;
import com.selrifen.www.selflearning.data.entity.User;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Unchecked warnings are silenced because the adapter and statement fields below are declared with
 * raw types, while the constructor assigns typed anonymous subclasses to them.
 */
@SuppressWarnings("unchecked")
public final class UserDaoImpl implements UserDao {
  /**
   * Every adapter, shared statement and query in this class runs against this database. Writes use
   * its transaction methods, and Flowable reads watch its tables for invalidation.
   */
  private final RoomDatabase __db;

  /**
   * Writes one User per call with INSERT OR REPLACE, so a row that collides with an existing
   * unique key replaces the old row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUser;

  /**
   * Writes Chapter rows, also with INSERT OR REPLACE; insertChapters passes a whole list through
   * it inside one transaction.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChapter;

  /**
   * Updates a User row matched by its userId; only updateUser uses it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;

  /**
   * Reusable compiled DELETE of every user row; deleteAllUsers acquires and releases it around
   * each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  /**
   * Reusable compiled DELETE of one user by userId; deleteUserById binds the id into it on each
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUser;

  /**
   * All write helpers are built here, but none compiles SQL yet: Room calls each createQuery only
   * when that statement is first acquired.
   */
  public UserDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The 18 column names and the 18 placeholders must stay in the same order as the bind
        // indexes below. Adding a User column means changing the list, the placeholder count and
        // bind together.
        return "INSERT OR REPLACE INTO `user`(`userId`,`loginName`,`realname`,`sex`,`birthday`,`mobile`,`email`,`schoolId`,`parentId`,`childId`,`defaultRoleCode`,`isIni`,`schoolName`,`classId`,`studentNo`,`className`,`gradeName`,`photoPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each String getter is checked first and bound as SQL NULL when it returns null, because
      // bindString rejects a null value. For example, a User with no email binds NULL at index 7
      // and a string everywhere else.
      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getLoginName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLoginName());
        }
        if (value.getRealname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRealname());
        }
        if (value.getSex() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSex());
        }
        if (value.getBirthday() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBirthday());
        }
        if (value.getMobile() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMobile());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getSchoolId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSchoolId());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getParentId());
        }
        if (value.getChildId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChildId());
        }
        if (value.getDefaultRoleCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDefaultRoleCode());
        }
        if (value.getIsIni() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIsIni());
        }
        if (value.getSchoolName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSchoolName());
        }
        if (value.getClassId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getClassId());
        }
        if (value.getStudentNo() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getStudentNo());
        }
        if (value.getClassName() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getClassName());
        }
        if (value.getGradeName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getGradeName());
        }
        if (value.getPhotoPath() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPhotoPath());
        }
      }
    };
    this.__insertionAdapterOfChapter = new EntityInsertionAdapter<Chapter>(__db) {
      @Override
      public String createQuery() {
        // Column names here differ from the getter names: getObjTotal fills goal_total, getZw
        // fills goal_learned_count, getWz fills goal_unknown_count and getWzw fills
        // goal_not_learned_count. getChaptersByUserAndClass reads them back through the same
        // pairing.
        return "INSERT OR REPLACE INTO `chapter`(`userId`,`score`,`textBookCode`,`parentCode`,`useTime`,`textBookName`,`goal_total`,`goal_learned_count`,`goal_unknown_count`,`goal_not_learned_count`,`class_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chapter value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        // score, useTime and the four counts are bound directly as numbers with no NULL branch;
        // only the String fields can be written as NULL.
        stmt.bindDouble(2, value.getScore());
        if (value.getTextBookCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTextBookCode());
        }
        if (value.getParentCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParentCode());
        }
        // useTime and the counts go in through bindLong and come back through getInt, so SQLite
        // stores them as integers.
        stmt.bindLong(5, value.getUseTime());
        if (value.getTextBookName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTextBookName());
        }
        stmt.bindLong(7, value.getObjTotal());
        stmt.bindLong(8, value.getZw());
        stmt.bindLong(9, value.getWz());
        stmt.bindLong(10, value.getWzw());
        if (value.getClassId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getClassId());
        }
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT fails the statement on a constraint conflict instead of replacing rows.
        // The trailing WHERE userId = ? takes the nineteenth binding.
        return "UPDATE OR ABORT `user` SET `userId` = ?,`loginName` = ?,`realname` = ?,`sex` = ?,`birthday` = ?,`mobile` = ?,`email` = ?,`schoolId` = ?,`parentId` = ?,`childId` = ?,`defaultRoleCode` = ?,`isIni` = ?,`schoolName` = ?,`classId` = ?,`studentNo` = ?,`className` = ?,`gradeName` = ?,`photoPath` = ? WHERE `userId` = ?";
      }

      // Binds the 18 SET values in the same order as the insert adapter, then binds userId a
      // second time at index 19 for the WHERE clause.
      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getLoginName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLoginName());
        }
        if (value.getRealname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRealname());
        }
        if (value.getSex() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSex());
        }
        if (value.getBirthday() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBirthday());
        }
        if (value.getMobile() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMobile());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getSchoolId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSchoolId());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getParentId());
        }
        if (value.getChildId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChildId());
        }
        if (value.getDefaultRoleCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDefaultRoleCode());
        }
        if (value.getIsIni() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIsIni());
        }
        if (value.getSchoolName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSchoolName());
        }
        if (value.getClassId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getClassId());
        }
        if (value.getStudentNo() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getStudentNo());
        }
        if (value.getClassName() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getClassName());
        }
        if (value.getGradeName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getGradeName());
        }
        if (value.getPhotoPath() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPhotoPath());
        }
        // The WHERE key is the same userId that is just written to SET, so this update never
        // changes which row a user id names. A User whose userId matches no row updates 0 rows. A
        // null userId binds NULL, and userId = NULL is never true in SQL, so that also updates
        // nothing.
        if (value.getUserId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUserId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it clears the whole user table; chapter rows are not touched by
        // this statement.
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // deleteUserById binds the single placeholder before each execution.
        final String _query = "DELETE FROM user WHERE userId = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the SQLite row id of the inserted row. The transaction is opened even for one row so
   * the insert commits only after setTransactionSuccessful. If the adapter throws, endTransaction
   * in finally rolls the insert back and the exception propagates to the caller.
   */
  @Override
  public long insertUser(User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUser.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All chapters are inserted within one transaction: either all rows commit or, if any insert
   * throws, none do. The returned list holds one row id per input chapter, in input order. An
   * empty input commits an empty transaction and returns an empty list.
   */
  @Override
  public List<Long> insertChapters(List<Chapter> chapters) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChapter.insertAndReturnIdsList(chapters);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllUsers() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released only after it
    // ends, so it is never handed back for reuse while it is still executing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUsers.acquire();
    __db.beginTransaction();
    try {
      // The row count returned by executeUpdateDelete is discarded, so callers cannot tell how
      // many users were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUsers.release(_stmt);
    }
  }

  /**
   * Returns the number of rows the update changed: 0 when no row has the user's userId. handle
   * gives the affected-row count for this one User, which is added to a total that starts at 0.
   */
  @Override
  public int updateUser(User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The id is bound before the transaction starts, and the same statement object carries it into
   * executeUpdateDelete. A null id is bound as NULL, which matches no row, so deleting with null
   * removes nothing.
   */
  @Override
  public void deleteUserById(String userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUser.acquire();
    if (userId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing after endTransaction returns the statement for the next deleteUserById call,
      // which rebinds the id before running it.
      __preparedStmtOfDeleteUser.release(_stmt);
    }
  }

  /**
   * Returns a Flowable that runs SELECT * FROM user on subscription and again each time Room
   * reports that the user table changed, for example after insertUser, updateUser or
   * deleteAllUsers. Each emission is a new list, and an empty table emits an empty list rather
   * than nothing.
   */
  @Override
  public Flowable<List<User>> getAllUsers() {
    final String _sql = "SELECT * FROM user";
    // No arguments are bound. The query object is created once per getAllUsers call and reused by
    // every re-run of the Callable, so it cannot be released after a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"user"}, new Callable<List<User>>() {
      @Override
      protected void finalize() {
        // The pooled query goes back only when this Callable is garbage collected, that is, once
        // nothing holds the Flowable that uses it any more.
        _statement.release();
      }

      @Override
      public List<User> call() throws Exception {
        // The cursor is closed in finally on every run, even if a column lookup or a setter
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Indexes are looked up by name once per run, not once per row. getColumnIndexOrThrow
          // throws if the result lacks any of these columns.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfLoginName = CursorUtil.getColumnIndexOrThrow(_cursor, "loginName");
          final int _cursorIndexOfRealname = CursorUtil.getColumnIndexOrThrow(_cursor, "realname");
          final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfSchoolId = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolId");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfChildId = CursorUtil.getColumnIndexOrThrow(_cursor, "childId");
          final int _cursorIndexOfDefaultRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultRoleCode");
          final int _cursorIndexOfIsIni = CursorUtil.getColumnIndexOrThrow(_cursor, "isIni");
          final int _cursorIndexOfSchoolName = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolName");
          final int _cursorIndexOfClassId = CursorUtil.getColumnIndexOrThrow(_cursor, "classId");
          final int _cursorIndexOfStudentNo = CursorUtil.getColumnIndexOrThrow(_cursor, "studentNo");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          final int _cursorIndexOfGradeName = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeName");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          // getCount only pre-sizes the list; rows are added one at a time as the cursor advances.
          final List<User> _result = new ArrayList<User>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final User _item;
            _item = new User();
            final String _tmpUserId;
            // getString returns null for SQL NULL, so a NULL in any column becomes a null field on
            // the User.
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final String _tmpLoginName;
            _tmpLoginName = _cursor.getString(_cursorIndexOfLoginName);
            _item.setLoginName(_tmpLoginName);
            final String _tmpRealname;
            _tmpRealname = _cursor.getString(_cursorIndexOfRealname);
            _item.setRealname(_tmpRealname);
            final String _tmpSex;
            _tmpSex = _cursor.getString(_cursorIndexOfSex);
            _item.setSex(_tmpSex);
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            _item.setBirthday(_tmpBirthday);
            final String _tmpMobile;
            _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
            _item.setMobile(_tmpMobile);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _item.setEmail(_tmpEmail);
            final String _tmpSchoolId;
            _tmpSchoolId = _cursor.getString(_cursorIndexOfSchoolId);
            _item.setSchoolId(_tmpSchoolId);
            final String _tmpParentId;
            _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            _item.setParentId(_tmpParentId);
            final String _tmpChildId;
            _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
            _item.setChildId(_tmpChildId);
            final String _tmpDefaultRoleCode;
            _tmpDefaultRoleCode = _cursor.getString(_cursorIndexOfDefaultRoleCode);
            _item.setDefaultRoleCode(_tmpDefaultRoleCode);
            final String _tmpIsIni;
            _tmpIsIni = _cursor.getString(_cursorIndexOfIsIni);
            _item.setIsIni(_tmpIsIni);
            final String _tmpSchoolName;
            _tmpSchoolName = _cursor.getString(_cursorIndexOfSchoolName);
            _item.setSchoolName(_tmpSchoolName);
            final String _tmpClassId;
            _tmpClassId = _cursor.getString(_cursorIndexOfClassId);
            _item.setClassId(_tmpClassId);
            final String _tmpStudentNo;
            _tmpStudentNo = _cursor.getString(_cursorIndexOfStudentNo);
            _item.setStudentNo(_tmpStudentNo);
            final String _tmpClassName;
            _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            _item.setClassName(_tmpClassName);
            final String _tmpGradeName;
            _tmpGradeName = _cursor.getString(_cursorIndexOfGradeName);
            _item.setGradeName(_tmpGradeName);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            _item.setPhotoPath(_tmpPhotoPath);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Blocking lookup: it runs at once on the caller's thread and returns the first matching row
   * mapped to a User, or null when no row matches.
   */
  @Override
  public User getUserById(String userId) {
    final String _sql = "SELECT * FROM user WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null userId binds NULL, and because userId = NULL never matches, the method then returns
    // null.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfLoginName = CursorUtil.getColumnIndexOrThrow(_cursor, "loginName");
      final int _cursorIndexOfRealname = CursorUtil.getColumnIndexOrThrow(_cursor, "realname");
      final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfSchoolId = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfChildId = CursorUtil.getColumnIndexOrThrow(_cursor, "childId");
      final int _cursorIndexOfDefaultRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultRoleCode");
      final int _cursorIndexOfIsIni = CursorUtil.getColumnIndexOrThrow(_cursor, "isIni");
      final int _cursorIndexOfSchoolName = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolName");
      final int _cursorIndexOfClassId = CursorUtil.getColumnIndexOrThrow(_cursor, "classId");
      final int _cursorIndexOfStudentNo = CursorUtil.getColumnIndexOrThrow(_cursor, "studentNo");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
      final int _cursorIndexOfGradeName = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeName");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
      final User _result;
      // Only the first row is read; any further rows with the same userId are not mapped.
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpLoginName;
        _tmpLoginName = _cursor.getString(_cursorIndexOfLoginName);
        _result.setLoginName(_tmpLoginName);
        final String _tmpRealname;
        _tmpRealname = _cursor.getString(_cursorIndexOfRealname);
        _result.setRealname(_tmpRealname);
        final String _tmpSex;
        _tmpSex = _cursor.getString(_cursorIndexOfSex);
        _result.setSex(_tmpSex);
        final String _tmpBirthday;
        _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        _result.setBirthday(_tmpBirthday);
        final String _tmpMobile;
        _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
        _result.setMobile(_tmpMobile);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpSchoolId;
        _tmpSchoolId = _cursor.getString(_cursorIndexOfSchoolId);
        _result.setSchoolId(_tmpSchoolId);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _result.setParentId(_tmpParentId);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        _result.setChildId(_tmpChildId);
        final String _tmpDefaultRoleCode;
        _tmpDefaultRoleCode = _cursor.getString(_cursorIndexOfDefaultRoleCode);
        _result.setDefaultRoleCode(_tmpDefaultRoleCode);
        final String _tmpIsIni;
        _tmpIsIni = _cursor.getString(_cursorIndexOfIsIni);
        _result.setIsIni(_tmpIsIni);
        final String _tmpSchoolName;
        _tmpSchoolName = _cursor.getString(_cursorIndexOfSchoolName);
        _result.setSchoolName(_tmpSchoolName);
        final String _tmpClassId;
        _tmpClassId = _cursor.getString(_cursorIndexOfClassId);
        _result.setClassId(_tmpClassId);
        final String _tmpStudentNo;
        _tmpStudentNo = _cursor.getString(_cursorIndexOfStudentNo);
        _result.setStudentNo(_tmpStudentNo);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        _result.setClassName(_tmpClassName);
        final String _tmpGradeName;
        _tmpGradeName = _cursor.getString(_cursorIndexOfGradeName);
        _result.setGradeName(_tmpGradeName);
        final String _tmpPhotoPath;
        _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
        _result.setPhotoPath(_tmpPhotoPath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the Flowable methods, this query is used only once, so it goes back to the pool
      // right after the cursor closes.
      _statement.release();
    }
  }

  /**
   * Runs the same query as getUserById, but as a Flowable that re-runs whenever the user table is
   * invalidated. The id is bound once here, so every re-run looks up the same userId.
   */
  @Override
  public Flowable<User> observeUserById(String userId) {
    final String _sql = "SELECT * FROM user WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    // When no row matches, call returns null, and under RxRoom that run produces no emission
    // rather than a null item. Subscribers see nothing until a matching row exists, and after the
    // row is deleted they keep the last User they saw. Any write to the user table, even to
    // another user's row, triggers a re-run and may emit an equal User again.
    return RxRoom.createFlowable(__db, new String[]{"user"}, new Callable<User>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public User call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfLoginName = CursorUtil.getColumnIndexOrThrow(_cursor, "loginName");
          final int _cursorIndexOfRealname = CursorUtil.getColumnIndexOrThrow(_cursor, "realname");
          final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfSchoolId = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolId");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfChildId = CursorUtil.getColumnIndexOrThrow(_cursor, "childId");
          final int _cursorIndexOfDefaultRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultRoleCode");
          final int _cursorIndexOfIsIni = CursorUtil.getColumnIndexOrThrow(_cursor, "isIni");
          final int _cursorIndexOfSchoolName = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolName");
          final int _cursorIndexOfClassId = CursorUtil.getColumnIndexOrThrow(_cursor, "classId");
          final int _cursorIndexOfStudentNo = CursorUtil.getColumnIndexOrThrow(_cursor, "studentNo");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          final int _cursorIndexOfGradeName = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeName");
          final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
          final User _result;
          if(_cursor.moveToFirst()) {
            _result = new User();
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
            final String _tmpLoginName;
            _tmpLoginName = _cursor.getString(_cursorIndexOfLoginName);
            _result.setLoginName(_tmpLoginName);
            final String _tmpRealname;
            _tmpRealname = _cursor.getString(_cursorIndexOfRealname);
            _result.setRealname(_tmpRealname);
            final String _tmpSex;
            _tmpSex = _cursor.getString(_cursorIndexOfSex);
            _result.setSex(_tmpSex);
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            _result.setBirthday(_tmpBirthday);
            final String _tmpMobile;
            _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
            _result.setMobile(_tmpMobile);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _result.setEmail(_tmpEmail);
            final String _tmpSchoolId;
            _tmpSchoolId = _cursor.getString(_cursorIndexOfSchoolId);
            _result.setSchoolId(_tmpSchoolId);
            final String _tmpParentId;
            _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            _result.setParentId(_tmpParentId);
            final String _tmpChildId;
            _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
            _result.setChildId(_tmpChildId);
            final String _tmpDefaultRoleCode;
            _tmpDefaultRoleCode = _cursor.getString(_cursorIndexOfDefaultRoleCode);
            _result.setDefaultRoleCode(_tmpDefaultRoleCode);
            final String _tmpIsIni;
            _tmpIsIni = _cursor.getString(_cursorIndexOfIsIni);
            _result.setIsIni(_tmpIsIni);
            final String _tmpSchoolName;
            _tmpSchoolName = _cursor.getString(_cursorIndexOfSchoolName);
            _result.setSchoolName(_tmpSchoolName);
            final String _tmpClassId;
            _tmpClassId = _cursor.getString(_cursorIndexOfClassId);
            _result.setClassId(_tmpClassId);
            final String _tmpStudentNo;
            _tmpStudentNo = _cursor.getString(_cursorIndexOfStudentNo);
            _result.setStudentNo(_tmpStudentNo);
            final String _tmpClassName;
            _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            _result.setClassName(_tmpClassName);
            final String _tmpGradeName;
            _tmpGradeName = _cursor.getString(_cursorIndexOfGradeName);
            _result.setGradeName(_tmpGradeName);
            final String _tmpPhotoPath;
            _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
            _result.setPhotoPath(_tmpPhotoPath);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Streams the chapters stored for one user in one class; both filters must match. A null for
   * either argument binds NULL, so the list is empty. Only changes to the chapter table trigger a
   * re-query, so writes to user cause no new emission.
   */
  @Override
  public Flowable<List<Chapter>> getChaptersByUserAndClass(String userId, String classId) {
    final String _sql = "SELECT * FROM chapter WHERE userId = ? AND class_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    if (classId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, classId);
    }
    return RxRoom.createFlowable(__db, new String[]{"chapter"}, new Callable<List<Chapter>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Chapter> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
          final int _cursorIndexOfTextBookCode = CursorUtil.getColumnIndexOrThrow(_cursor, "textBookCode");
          final int _cursorIndexOfParentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "parentCode");
          final int _cursorIndexOfUseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "useTime");
          final int _cursorIndexOfTextBookName = CursorUtil.getColumnIndexOrThrow(_cursor, "textBookName");
          // These four lookups pair goal_total with setObjTotal, goal_learned_count with setZw,
          // goal_unknown_count with setWz and goal_not_learned_count with setWzw, the reverse of
          // the insert adapter's bindings.
          final int _cursorIndexOfObjTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal_total");
          final int _cursorIndexOfZw = CursorUtil.getColumnIndexOrThrow(_cursor, "goal_learned_count");
          final int _cursorIndexOfWz = CursorUtil.getColumnIndexOrThrow(_cursor, "goal_unknown_count");
          final int _cursorIndexOfWzw = CursorUtil.getColumnIndexOrThrow(_cursor, "goal_not_learned_count");
          final int _cursorIndexOfClassId = CursorUtil.getColumnIndexOrThrow(_cursor, "class_id");
          final List<Chapter> _result = new ArrayList<Chapter>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Chapter _item;
            _item = new Chapter();
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final double _tmpScore;
            // score is read back as a double, matching the bindDouble used on insert.
            _tmpScore = _cursor.getDouble(_cursorIndexOfScore);
            _item.setScore(_tmpScore);
            final String _tmpTextBookCode;
            _tmpTextBookCode = _cursor.getString(_cursorIndexOfTextBookCode);
            _item.setTextBookCode(_tmpTextBookCode);
            final String _tmpParentCode;
            _tmpParentCode = _cursor.getString(_cursorIndexOfParentCode);
            _item.setParentCode(_tmpParentCode);
            final int _tmpUseTime;
            _tmpUseTime = _cursor.getInt(_cursorIndexOfUseTime);
            _item.setUseTime(_tmpUseTime);
            final String _tmpTextBookName;
            _tmpTextBookName = _cursor.getString(_cursorIndexOfTextBookName);
            _item.setTextBookName(_tmpTextBookName);
            final int _tmpObjTotal;
            _tmpObjTotal = _cursor.getInt(_cursorIndexOfObjTotal);
            _item.setObjTotal(_tmpObjTotal);
            final int _tmpZw;
            _tmpZw = _cursor.getInt(_cursorIndexOfZw);
            _item.setZw(_tmpZw);
            final int _tmpWz;
            _tmpWz = _cursor.getInt(_cursorIndexOfWz);
            _item.setWz(_tmpWz);
            final int _tmpWzw;
            _tmpWzw = _cursor.getInt(_cursorIndexOfWzw);
            _item.setWzw(_tmpWzw);
            final String _tmpClassId;
            _tmpClassId = _cursor.getString(_cursorIndexOfClassId);
            _item.setClassId(_tmpClassId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run. The bound query stays for the next re-run and
          // is released in finalize.
          _cursor.close();
        }
      }
    });
  }
}
