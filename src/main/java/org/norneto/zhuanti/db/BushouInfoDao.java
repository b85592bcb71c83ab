/*
 * Maps RadicalInfo objects to rows of the "bushou" table through greenDAO. createTable and
 * dropTable manage the schema, readEntity turns a cursor row into an entity by column offset, and
 * bindValues writes an entity's fields into a prepared statement in the same column order. The key
 * type is Void, so every key method returns null or false. The "_id" column is an ordinary NOT
 * NULL integer kept unique by an index, not a primary key.
 */
package org.norneto.zhuanti.db;

import android.database.Cursor;

import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "bushou".
*/
public class BushouInfoDao extends org.greenrobot.greendao.AbstractDao<RadicalInfo, Void> {

    public static final String TABLENAME = "bushou";

    /**
     * Column properties of table "bushou".
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 must match three other places: the column order in createTable, the
         * cursor offsets in readEntity, and the bind positions in bindValues, which are each
         * ordinal plus one. The false flag marks none of these columns as the primary key.
         */
        public final static Property id = new Property(0, int.class, "id", false, "_id");
        public final static Property biHua = new Property(1, int.class, "biHua", false, "bihua");
        public final static Property bushou = new Property(2, String.class, "bushou", false, "bushou");
        public final static Property sort = new Property(3, int.class, "sort", false, "sort");
    };


    public BushouInfoDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix is reused for the index, so with ifNotExists a call on an existing
        // database fails neither on the table nor on IDX_bushou__id.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"bushou\" (" + //
                "\"_id\" INTEGER NOT NULL ," + // 0: id
                "\"bihua\" INTEGER NOT NULL ," + // 1: biHua
                "\"bushou\" TEXT," + // 2: bushou
                "\"sort\" INTEGER NOT NULL );"); // 3: sort
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_bushou__id" +
                " ON \"bushou\"" +
                " (\"_id\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"bushou\"";
        db.execSQL(sql);
    }

    /** Keys are not read; always returns null. */
    public Void readPrimaryKey(Cursor cursor, int offset) {
        return null;
    }

    /**
     * Reads four consecutive columns starting at offset. For example, with offset 2 the id comes
     * from column 2 and sort from column 5. Only bushou is checked for NULL, because the other
     * three columns are NOT NULL in the schema.
     */
    public RadicalInfo readEntity(Cursor cursor, int offset) {
        RadicalInfo entity = new RadicalInfo( //
            cursor.getInt(offset + 0), // id
            cursor.getInt(offset + 1), // biHua
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bushou
            cursor.getInt(offset + 3) // sort
        );
        return entity;
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return readPrimaryKey(cursor, offset);
    }

    @Override
    public void readEntity(Cursor cursor, RadicalInfo entity, int offset) {
        // Fills an existing entity in place using the same offsets as the constructor form, so
        // both forms must change together if columns are added.
        entity.id = cursor.getInt(offset + 0);
        entity.biHua = cursor.getInt(offset + 1);
        entity.bushou = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.sort = cursor.getInt(offset + 3);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, RadicalInfo entity) {
        // The statement is reused across entities, so clearing it first matters. When bushou is
        // null, position 3 stays unbound and is stored as NULL rather than keeping the previous
        // entity's string.
        stmt.clearBindings();
        stmt.bindLong(1, entity.id);
        stmt.bindLong(2, entity.biHua);
        if (entity.bushou != null) {
            stmt.bindString(3, entity.bushou);
        }
        stmt.bindLong(4, entity.sort);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RadicalInfo entity) {
        // Wraps the raw Android statement so both overloads share one binding routine.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Void updateKeyAfterInsert(RadicalInfo entity, long rowId) {
        // No row id is copied back into the entity, since it has no key property to hold one.
        return null;
    }

    @Override
    public Void getKey(RadicalInfo entity) {
        return null;
    }

    @Override
    public boolean hasKey(RadicalInfo entity) {
        // Reports every entity as keyless, in line with getKey and readKey, which only give null.
        return false;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
