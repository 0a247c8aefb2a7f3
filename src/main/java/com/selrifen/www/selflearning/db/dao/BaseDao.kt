/*
 * Declares an empty Room DAO interface with no queries.
 */
package com.selrifen.www.selflearning.db.dao

import androidx.room.Dao

@Dao
interface BaseDao
