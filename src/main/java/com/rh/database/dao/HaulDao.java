/*
 * Room access contract for the HaulEntity table: inserts that fail on a conflicting row, deletes
 * by entity or by list, a wipe of every row, and a read of the whole table.
 */
package com.rh.database.dao;

import static androidx.room.OnConflictStrategy.ABORT;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.rh.database.entity.HaulEntity;

import java.util.List;

@Dao
public interface HaulDao {

    @Insert(onConflict = ABORT)
    void insertAll(HaulEntity... hauls);

    @Insert(onConflict = ABORT)
    void insertAll(List<HaulEntity> hauls);
    
    @Delete
    void delete(HaulEntity haul);

    /**
     * Returns how many rows were actually removed.
     */
    @Delete
    int delete(List<HaulEntity> hauls);

    @Query("DELETE FROM HaulEntity")
    void deleteAll();

    @Query("SELECT * FROM HaulEntity")
    List<HaulEntity> getAll();
}
