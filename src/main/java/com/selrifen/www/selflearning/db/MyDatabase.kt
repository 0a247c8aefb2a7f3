/*
 * Defines the single Room database for users, school classes, grades and chapters, and hands it
 * out as a lazily built process-wide instance. getDatabase uses double-checked locking on the
 * companion so concurrent callers share one instance, built with the two migrations and a
 * destructive fallback.
 */
package com.selrifen.www.selflearning.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.db.dao.SchoolDao
import com.selrifen.www.selflearning.db.dao.UserDao

@Database(entities = [User::class, SchoolClass::class, SchoolGrade::class, Chapter::class], version = 5)
abstract class MyDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun schoolDao(): SchoolDao

    companion object {
        /**
         * Volatile so a thread outside the lock sees a fully built instance.
         */
        @Volatile
        private var instance: MyDatabase? = null

        /**
         * Creates the chapter table keyed by textBookCode and userId. Its columns must match the
         * Chapter entity, or Room's schema check fails when the database opens.
         */
        private val MIGRATION_1_2 = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE chapter (userId TEXT NOT NULL DEFAULT '',textBookCode TEXT NOT NULL DEFAULT '',parentCode TEXT,score REAL NOT NULL DEFAULT '',textBookName TEXT,useTime INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(textBookCode,userId))")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing chapter rows receive the defaults: 0 for the counts and an empty
                // class_id.
                database.execSQL("ALTER TABLE chapter ADD goal_total INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE chapter ADD goal_learned_count INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE chapter ADD goal_unknown_count INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE chapter ADD goal_not_learned_count INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE chapter ADD class_id TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * The application context keeps the singleton from holding an Activity. Any upgrade
         * without a chain of registered migrations drops and recreates every table, losing its
         * rows, instead of failing.
         */
        private fun buildDatabase(context: Context) = Room.databaseBuilder(context.applicationContext, MyDatabase::class.java,"Sample.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .fallbackToDestructiveMigration()
                .build()

        fun getDatabase(context: Context): MyDatabase {
            var database = instance
            if (database == null) {
                synchronized(this) {
                    // Re-read inside the lock because another thread may have built the instance
                    // while this one waited.
                    database = instance
                    if (database == null) {
                        database = buildDatabase(context)
                        instance = database
                    }
                }
            }
            return database!!
        }

    }
}
