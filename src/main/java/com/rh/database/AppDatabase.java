/*
 * Declares the Room database, schema version 1 with no schema export, holding only the HaulEntity
 * table and handing out its HaulDao.
 */
package com.rh.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.rh.database.dao.HaulDao;
import com.rh.database.entity.HaulEntity;

@Database(entities = {HaulEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract HaulDao haulDao();
}
