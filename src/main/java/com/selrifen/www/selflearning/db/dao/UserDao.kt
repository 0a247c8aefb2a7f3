/*
 * Room access to the user table, plus chapter reads and batch writes keyed by user.
 */
package com.selrifen.www.selflearning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.entity.User
import io.reactivex.Flowable

@Dao
interface UserDao {
    @Query("SELECT * FROM user WHERE userId = :id")
    fun getUserById(id: String):User

    @Update
    fun updateUser(user:User):Int

    /**
     * When no user has this id, Room's Flowable emits nothing rather than null.
     */
    @Query("SELECT * FROM user WHERE userId = :id")
    fun observeUserById(id: String):Flowable<User?>

    @Query("SELECT * FROM user")
    fun getAllUsers():Flowable<List<User>>

    /**
     * class_id is the column added by the version 2 to 3 migration.
     */
    @Query("SELECT * FROM chapter WHERE userId = :userId AND class_id = :classId")
    fun getChaptersByUserAndClass(userId: String, classId: String): Flowable<List<Chapter>>

    @Query("DELETE FROM user")
    fun deleteAllUsers()

    /**
     * Returns one row id per chapter, in list order; REPLACE overwrites a chapter with the same
     * textBookCode and userId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChapters(chapters: List<Chapter>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: User):Long

    @Query("DELETE FROM user WHERE userId = :id")
    fun deleteUserById(id: String)

}
