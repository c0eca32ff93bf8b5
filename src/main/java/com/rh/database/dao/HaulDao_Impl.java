/*
 * Implements HaulDao against the Room database given to the constructor, which prepares three
 * reusable statements once: a 17-column insert that aborts on conflict, a delete matched on uid,
 * and a wipe of the whole table. Each write method checks it is not inside a suspending
 * transaction, opens a transaction, runs its statement and marks success before ending it, so an
 * exception thrown midway rolls back everything that call wrote. getAll reads every row through a
 * cursor and keeps SQL NULLs as null fields.
 */
package com.rh.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.rh.database.entity.HaulEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HaulDao_Impl implements HaulDao {
  // Every statement below is compiled against this database, and every write runs inside one of
  // its transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HaulEntity> __insertionAdapterOfHaulEntity;

  private final EntityDeletionOrUpdateAdapter<HaulEntity> __deletionAdapterOfHaulEntity;

  // Lent out through acquire and handed back through release, so repeated deleteAll calls can
  // reuse the compiled statement instead of preparing it each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HaulDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHaulEntity = new EntityInsertionAdapter<HaulEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound uid of 0 into NULL, so a row whose uid is 0 is written with NULL in
        // that column, and any other uid is written as given; the 17 placeholders follow the
        // column list in order, so bind indexes must change together with it.
        return "INSERT OR ABORT INTO `HaulEntity` (`uid`,`speaker_id`,`speaker_title`,`speaker_icon`,`speaker_max_probability`,`is_my`,`station_id`,`station_title`,`group_id`,`group_start_at`,`group_end_at`,`haul_id`,`haul_at`,`max_probability`,`synthetical_probability`,`probability_json`,`url`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HaulEntity value) {
        // uid is a primitive int, so it is always bound, never NULL, before nullif acts on it.
        stmt.bindLong(1, value.uid);
        // Each nullable field gets bindNull when null, because unboxing a null wrapper into
        // bindLong, bindDouble or bindString would throw.
        if (value.speakerId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.speakerId);
        }
        if (value.speakerTitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.speakerTitle);
        }
        if (value.speakerIcon == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.speakerIcon);
        }
        if (value.speakerMaxProbability == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.speakerMaxProbability);
        }
        // isMy is bound as a plain integer, so any number the caller stored is written unchanged.
        if (value.isMy == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.isMy);
        }
        if (value.stationId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.stationId);
        }
        if (value.stationTitle == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.stationTitle);
        }
        if (value.groupId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.groupId);
        }
        if (value.groupStartAt == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.groupStartAt);
        }
        if (value.groupEndAt == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.groupEndAt);
        }
        if (value.haulId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.haulId);
        }
        if (value.haulAt == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.haulAt);
        }
        if (value.maxProbability == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindDouble(14, value.maxProbability);
        }
        if (value.syntheticalProbability == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindDouble(15, value.syntheticalProbability);
        }
        if (value.probabilityJson == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.probabilityJson);
        }
        if (value.url == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.url);
        }
      }
    };
    this.__deletionAdapterOfHaulEntity = new EntityDeletionOrUpdateAdapter<HaulEntity>(__db) {
      @Override
      public String createQuery() {
        // Only uid identifies the row; all other fields of the passed entity are ignored, and an
        // entity whose uid is not in the table deletes nothing without raising an error.
        return "DELETE FROM `HaulEntity` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HaulEntity value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it removes every row.
        final String _query = "DELETE FROM HaulEntity";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final HaulEntity... hauls) {
    // Fails fast if called on a thread that is inside a suspending transaction, where a blocking
    // transaction here could not join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // For hauls [a, b, c] where b breaks a constraint, a is written, b throws, c is never tried,
      // and the rollback in finally removes a, so the table is left unchanged.
      __insertionAdapterOfHaulEntity.insert(hauls);
      __db.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful ran; otherwise the transaction is rolled back and
      // the exception keeps propagating.
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<HaulEntity> hauls) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing behaviour as the varargs form; an empty list opens and commits a
      // transaction that writes nothing.
      __insertionAdapterOfHaulEntity.insert(hauls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final HaulEntity haul) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of removed rows that handle returns is dropped, since this overload returns
      // nothing.
      __deletionAdapterOfHaulEntity.handle(haul);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final List<HaulEntity> hauls) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the uid delete once per entity and sums the changed rows; passing
      // three entities whose uids are 4, 9 and 9, with only 4 and 9 present, gives 1 + 1 + 0 = 2.
      _total += __deletionAdapterOfHaulEntity.handleMultiple(hauls);
      __db.setTransactionSuccessful();
      // The return runs only after the finally block ends the transaction, so the changes are
      // committed before the caller sees the count.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction begins and released in finally after it ends, so the shared
    // statement goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded; an empty table simply commits with nothing
      // removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<HaulEntity> getAll() {
    final String _sql = "SELECT * FROM HaulEntity";
    // The query has no placeholders, so zero arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the live cursor instead of an in-memory copy, and null passes no cancellation
    // signal; no transaction is opened for this read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found by name once, before the loop, so the order of columns in the
      // table does not matter, and a missing column throws here before any row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfSpeakerId = CursorUtil.getColumnIndexOrThrow(_cursor, "speaker_id");
      final int _cursorIndexOfSpeakerTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "speaker_title");
      final int _cursorIndexOfSpeakerIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "speaker_icon");
      final int _cursorIndexOfSpeakerMaxProbability = CursorUtil.getColumnIndexOrThrow(_cursor, "speaker_max_probability");
      final int _cursorIndexOfIsMy = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my");
      final int _cursorIndexOfStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "station_id");
      final int _cursorIndexOfStationTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "station_title");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfGroupStartAt = CursorUtil.getColumnIndexOrThrow(_cursor, "group_start_at");
      final int _cursorIndexOfGroupEndAt = CursorUtil.getColumnIndexOrThrow(_cursor, "group_end_at");
      final int _cursorIndexOfHaulId = CursorUtil.getColumnIndexOrThrow(_cursor, "haul_id");
      final int _cursorIndexOfHaulAt = CursorUtil.getColumnIndexOrThrow(_cursor, "haul_at");
      final int _cursorIndexOfMaxProbability = CursorUtil.getColumnIndexOrThrow(_cursor, "max_probability");
      final int _cursorIndexOfSyntheticalProbability = CursorUtil.getColumnIndexOrThrow(_cursor, "synthetical_probability");
      final int _cursorIndexOfProbabilityJson = CursorUtil.getColumnIndexOrThrow(_cursor, "probability_json");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // Presized to the row count so the list does not need to grow while rows are added.
      final List<HaulEntity> _result = new ArrayList<HaulEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HaulEntity _item;
        _item = new HaulEntity();
        // uid is read without a NULL check, since the field is a primitive int.
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        // Every nullable column is tested with isNull first so that SQL NULL becomes a null field
        // instead of the 0 or 0.0 a numeric getter would give.
        if (_cursor.isNull(_cursorIndexOfSpeakerId)) {
          _item.speakerId = null;
        } else {
          _item.speakerId = _cursor.getInt(_cursorIndexOfSpeakerId);
        }
        if (_cursor.isNull(_cursorIndexOfSpeakerTitle)) {
          _item.speakerTitle = null;
        } else {
          _item.speakerTitle = _cursor.getString(_cursorIndexOfSpeakerTitle);
        }
        if (_cursor.isNull(_cursorIndexOfSpeakerIcon)) {
          _item.speakerIcon = null;
        } else {
          _item.speakerIcon = _cursor.getString(_cursorIndexOfSpeakerIcon);
        }
        if (_cursor.isNull(_cursorIndexOfSpeakerMaxProbability)) {
          _item.speakerMaxProbability = null;
        } else {
          _item.speakerMaxProbability = _cursor.getDouble(_cursorIndexOfSpeakerMaxProbability);
        }
        if (_cursor.isNull(_cursorIndexOfIsMy)) {
          _item.isMy = null;
        } else {
          _item.isMy = _cursor.getInt(_cursorIndexOfIsMy);
        }
        if (_cursor.isNull(_cursorIndexOfStationId)) {
          _item.stationId = null;
        } else {
          _item.stationId = _cursor.getInt(_cursorIndexOfStationId);
        }
        if (_cursor.isNull(_cursorIndexOfStationTitle)) {
          _item.stationTitle = null;
        } else {
          _item.stationTitle = _cursor.getString(_cursorIndexOfStationTitle);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _item.groupId = null;
        } else {
          _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfGroupStartAt)) {
          _item.groupStartAt = null;
        } else {
          // group_start_at, group_end_at and haul_at are read with getLong, while the id columns
          // use getInt.
          _item.groupStartAt = _cursor.getLong(_cursorIndexOfGroupStartAt);
        }
        if (_cursor.isNull(_cursorIndexOfGroupEndAt)) {
          _item.groupEndAt = null;
        } else {
          _item.groupEndAt = _cursor.getLong(_cursorIndexOfGroupEndAt);
        }
        if (_cursor.isNull(_cursorIndexOfHaulId)) {
          _item.haulId = null;
        } else {
          _item.haulId = _cursor.getInt(_cursorIndexOfHaulId);
        }
        if (_cursor.isNull(_cursorIndexOfHaulAt)) {
          _item.haulAt = null;
        } else {
          _item.haulAt = _cursor.getLong(_cursorIndexOfHaulAt);
        }
        if (_cursor.isNull(_cursorIndexOfMaxProbability)) {
          _item.maxProbability = null;
        } else {
          _item.maxProbability = _cursor.getDouble(_cursorIndexOfMaxProbability);
        }
        if (_cursor.isNull(_cursorIndexOfSyntheticalProbability)) {
          _item.syntheticalProbability = null;
        } else {
          _item.syntheticalProbability = _cursor.getDouble(_cursorIndexOfSyntheticalProbability);
        }
        if (_cursor.isNull(_cursorIndexOfProbabilityJson)) {
          _item.probabilityJson = null;
        } else {
          _item.probabilityJson = _cursor.getString(_cursorIndexOfProbabilityJson);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.add(_item);
      }
      // An empty table gives an empty list, never null.
      return _result;
    } finally {
      // The cursor is closed and the query released back to its pool even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // The empty list means this DAO needs no type converters, since every field maps directly to an
  // integer, real or text column.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
