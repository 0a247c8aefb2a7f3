/*
 * Implements SchoolDao on top of a RoomDatabase. Two insertion adapters write grade and class rows
 * with INSERT OR REPLACE, and each insert runs in its own transaction. The two query methods bind
 * their arguments into a pooled RoomSQLiteQuery and return Flowables that re-run the query
 * whenever the watched table changes, mapping each cursor row into a new entity. The statement is
 * acquired once per method call and shared by every re-run of that Flowable.
 */
package com.selrifen.www.selflearning.db.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.selrifen.www.selflearning.data.entity.SchoolClass;
import com.selrifen.www.selflearning.data.entity.SchoolGrade;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SchoolDaoImpl implements SchoolDao {
  private final RoomDatabase __db;

  /**
   * Writes SchoolGrade objects. Placeholders 1 to 3 follow the column list schoolId, gradeLevel,
   * gradeName, and null strings are bound as SQL NULL.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSchoolGrade;

  private final EntityInsertionAdapter __insertionAdapterOfSchoolClass;

  public SchoolDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSchoolGrade = new EntityInsertionAdapter<SchoolGrade>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that would break a uniqueness constraint of the table replaces
        // the existing row instead of making the insert throw.
        return "INSERT OR REPLACE INTO `grade`(`schoolId`,`gradeLevel`,`gradeName`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SchoolGrade value) {
        if (value.getSchoolId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSchoolId());
        }
        // gradeLevel has no null branch and is always bound as a number.
        stmt.bindLong(2, value.getGradeLevel());
        if (value.getGradeName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGradeName());
        }
      }
    };
    // Writes SchoolClass objects with five placeholders in the order classId, schoolId, className,
    // gradeLevel, date. String fields get the same null-to-NULL handling as grades.
    this.__insertionAdapterOfSchoolClass = new EntityInsertionAdapter<SchoolClass>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `class`(`classId`,`schoolId`,`className`,`gradeLevel`,`date`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SchoolClass value) {
        if (value.getClassId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getClassId());
        }
        if (value.getSchoolId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSchoolId());
        }
        if (value.getClassName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getClassName());
        }
        // gradeLevel is the only class column bound as a number, matching the getInt read in
        // getClasses.
        stmt.bindLong(4, value.getGradeLevel());
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
      }
    };
  }

  @Override
  public void insertGrade(SchoolGrade schoolGrade) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction in the finally
    // block rolls the write back instead of committing it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSchoolGrade.insert(schoolGrade);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertClass(SchoolClass schoolClass) {
    __db.assertNotSuspendingTransaction();
    // Same transaction pattern as insertGrade: only a completed insert reaches
    // setTransactionSuccessful before endTransaction commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSchoolClass.insert(schoolClass);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<SchoolGrade>> getGrades(String schoolId) {
    final String _sql = "SELECT * FROM grade WHERE schoolId = ?";
    // Takes a pooled query object sized for one argument. It is not released here because every
    // emission of the Flowable reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null schoolId binds NULL, and in SQL "schoolId = NULL" is never true, so the stream emits
    // empty lists.
    if (schoolId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, schoolId);
    }
    // The table array makes the Flowable query again after any write to grade. For example, a
    // later insertGrade call triggers a fresh list for current subscribers.
    return RxRoom.createFlowable(__db, new String[]{"grade"}, new Callable<List<SchoolGrade>>() {
      @Override
      public List<SchoolGrade> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSchoolId = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolId");
          final int _cursorIndexOfGradeLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeLevel");
          final int _cursorIndexOfGradeName = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeName");
          // The list is presized to the row count. A query with no matches returns an empty list,
          // not null.
          final List<SchoolGrade> _result = new ArrayList<SchoolGrade>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SchoolGrade _item;
            final String _tmpSchoolId;
            _tmpSchoolId = _cursor.getString(_cursorIndexOfSchoolId);
            final int _tmpGradeLevel;
            // A NULL gradeLevel in the database is read back as 0 by getInt.
            _tmpGradeLevel = _cursor.getInt(_cursorIndexOfGradeLevel);
            final String _tmpGradeName;
            _tmpGradeName = _cursor.getString(_cursorIndexOfGradeName);
            _item = new SchoolGrade();
            _item.setSchoolId(_tmpSchoolId);
            _item.setGradeLevel(_tmpGradeLevel);
            _item.setGradeName(_tmpGradeName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the query statement once this callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<SchoolClass>> getClasses(String schoolId, int gradeLevel) {
    final String _sql = "SELECT * FROM class WHERE schoolId = ? and gradeLevel = ?";
    // Two argument slots: slot 1 is schoolId and slot 2 is gradeLevel, in the order they appear in
    // the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (schoolId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, schoolId);
    }
    _argIndex = 2;
    // gradeLevel is a primitive int, so it needs no null branch and is bound as a long.
    _statement.bindLong(_argIndex, gradeLevel);
    // Only changes to the class table re-trigger this query, so inserting a grade does not cause a
    // new emission here.
    return RxRoom.createFlowable(__db, new String[]{"class"}, new Callable<List<SchoolClass>>() {
      @Override
      public List<SchoolClass> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfClassId = CursorUtil.getColumnIndexOrThrow(_cursor, "classId");
          final int _cursorIndexOfSchoolId = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolId");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          final int _cursorIndexOfGradeLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeLevel");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          // Each row becomes a new SchoolClass filled through its setters. The column indexes are
          // looked up once per run, and getColumnIndexOrThrow fails if a column is missing.
          final List<SchoolClass> _result = new ArrayList<SchoolClass>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SchoolClass _item;
            final String _tmpClassId;
            _tmpClassId = _cursor.getString(_cursorIndexOfClassId);
            final String _tmpSchoolId;
            _tmpSchoolId = _cursor.getString(_cursorIndexOfSchoolId);
            final String _tmpClassName;
            _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            final int _tmpGradeLevel;
            _tmpGradeLevel = _cursor.getInt(_cursorIndexOfGradeLevel);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _item = new SchoolClass();
            _item.setClassId(_tmpClassId);
            _item.setSchoolId(_tmpSchoolId);
            _item.setClassName(_tmpClassName);
            _item.setGradeLevel(_tmpGradeLevel);
            _item.setDate(_tmpDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, including when mapping throws, while the statement
          // stays open for the next re-run.
          _cursor.close();
        }
      }

      // Releases the query statement once this callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
