package org.norneto.zhuanti.db;

import android.database.Cursor;

import org.a.a.g;

/**
 * DAO for table "bushou".
*/
public class BushouInfoDao extends org.a.a.a_2<RadicalInfo, Void> {

    public static final String TABLENAME = "bushou";

    /**
     * Column properties of table "bushou".
    */
    public static class Properties {
        /**
         * Ordinals match the column order in createTable and the cursor offsets in readEntity;
         * keep all three in step.
         */
        public final static g id = new g(0, int.class, "id", false, "_id");
        public final static g biHua = new g(1, int.class, "biHua", false, "bihua");
        public final static g bushou = new g(2, String.class, "bushou", false, "bushou");
        public final static g sort = new g(3, int.class, "sort", false, "sort");
    };


    public BushouInfoDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db, boolean ifNotExists) {
        // The prefix goes on both the table and the index statement, so a repeated call with
        // ifNotExists fails on neither.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is NOT NULL but no primary key; the unique index below keeps it unique.
        db.a("CREATE TABLE " + constraint + "\"bushou\" (" + //
                "\"_id\" INTEGER NOT NULL ," + // 0: id
                "\"bihua\" INTEGER NOT NULL ," + // 1: biHua
                "\"bushou\" TEXT," + // 2: bushou
                "\"sort\" INTEGER NOT NULL );"); // 3: sort
        // Add Indexes
        db.a("CREATE UNIQUE INDEX " + constraint + "IDX_bushou__id" +
                " ON \"bushou\"" +
                " (\"_id\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.a.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"bushou\"";
        db.a(sql);
    }

    /** Keys are not read; always returns null. */
    public Void readPrimaryKey(Cursor cursor, int offset) {
        return null;
    }

    /**
     * Only bushou can be NULL; the three int columns are read directly.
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

    /**
     * Delegates to readPrimaryKey, so the key is always null.
     */
    @Override
    public Void c(Cursor cursor, int offset) {
        return readPrimaryKey(cursor, offset);
    }

    @Override
    public RadicalInfo d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

}
