/*
 * greenDAO data-access object for the keyless table hanzi, mapping each row to a CharacterInfo.
 * createTable and the Properties ordinals fix one order of 13 columns. readEntity reads the cursor
 * at offset plus each ordinal, while bindValues binds statement parameters at ordinal plus one,
 * because SQLite parameters count from 1. Nullable text and blob columns are left unbound when the
 * field is null. Every key method reports that there is no key.
 */
package org.norneto.zhuanti.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "hanzi".
*/
public class CharacterInfoDao extends org.greenrobot.greendao.AbstractDao<CharacterInfo, Void> {

    public static final String TABLENAME = "hanzi";

    /**
     * Column properties of table "hanzi"; ordinals match the column order in createTable and the
     * cursor offsets in readEntity.
    */
    public static class Properties {
        public final static Property CodePoint = new Property(0, int.class, "codePoint", false, "ucs");
        public final static Property Character = new Property(1, String.class, "character", false, "zi");
        public final static Property Radical = new Property(2, String.class, "radical", false, "bushou");
        public final static Property OutsideRadicalStrokes = new Property(3, int.class, "outsideRadicalStrokes", false, "buwai");
        public final static Property StrokeCount = new Property(4, int.class, "strokeCount", false, "bihua");
        public final static Property Pinyin = new Property(5, String.class, "pinyin", false, "pinyin");
        public final static Property Wubi = new Property(6, String.class, "wubi", false, "wubi");
        public final static Property Cangjie = new Property(7, String.class, "cangjie", false, "cangjie");
        public final static Property Zhengma = new Property(8, String.class, "zhengma", false, "zhengma");
        public final static Property Sijiao = new Property(9, String.class, "sijiao", false, "sijiao");
        public final static Property CommonFlag = new Property(10, int.class, "commonFlag", false, "common_flag");
        public final static Property DetailData = new Property(11, byte[].class, "detailData", false, "detail");
        public final static Property SimpleDetailData = new Property(12, byte[].class, "simpleDetailData", false, "simple_detail");
    }

    public CharacterInfoDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With an empty prefix, creating an existing table or index throws instead of being
        // skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"hanzi\" (" + //
                "\"ucs\" INTEGER NOT NULL ," + // 0: codePoint
                "\"zi\" TEXT," + // 1: character
                "\"bushou\" TEXT," + // 2: radical
                "\"buwai\" INTEGER NOT NULL ," + // 3: outsideRadicalStrokes
                "\"bihua\" INTEGER NOT NULL ," + // 4: strokeCount
                "\"pinyin\" TEXT," + // 5: pinyin
                "\"wubi\" TEXT," + // 6: wubi
                "\"cangjie\" TEXT," + // 7: cangjie
                "\"zhengma\" TEXT," + // 8: zhengma
                "\"sijiao\" TEXT," + // 9: sijiao
                "\"common_flag\" INTEGER NOT NULL ," + // 10: commonFlag
                "\"detail\" BLOB," + // 11: detailData
                "\"simple_detail\" BLOB);"); // 12: simpleDetailData
        // The unique index on ucs allows one row per code point, so inserting a second row with
        // the same code point fails.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_hanzi_ucs" +
                " ON \"hanzi\"" +
                " (\"ucs\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"hanzi\"";
        db.execSQL(sql);
    }

    /** Keys are not read; always returns null. */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public CharacterInfo readEntity(Cursor cursor, int offset) {
        // Fills a new entity through the overload below, so all column reads happen in one place.
        CharacterInfo entity = new CharacterInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CharacterInfo entity, int offset) {
        // Offsets follow the Properties ordinals. The NOT NULL integer columns are read directly;
        // the nullable ones check isNull first, so a SQL NULL becomes a Java null.
        entity.codePoint = cursor.getInt(offset + 0);
        entity.character = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.radical = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.outsideRadicalStrokes = cursor.getInt(offset + 3);
        entity.strokeCount = cursor.getInt(offset + 4);
        entity.pinyin = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.wubi = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.cangjie = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.zhengma = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.sijiao = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.commonFlag = cursor.getInt(offset + 10);
        entity.detailData = cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11);
        entity.simpleDetailData = cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CharacterInfo entity) {
        // Clearing first matters when a statement is reused: a field that is null now must bind as
        // NULL, not keep the previous entity's value.
        stmt.clearBindings();
        // Each text field is paired with its 1-based parameter number. For example, character has
        // ordinal 1, so it binds at parameter 2; sijiao has ordinal 9, so it binds at 10. Both
        // arrays must keep the same order.
        String[] texts = {entity.character, entity.radical, entity.pinyin, entity.wubi, entity.cangjie, entity.zhengma, entity.sijiao};
        int[] textIndexes = {2, 3, 6, 7, 8, 9, 10};
        // The NOT NULL integer columns are always bound: ucs at 1, buwai at 4 and bihua at 5.
        stmt.bindLong(1, entity.codePoint);
        stmt.bindLong(4, entity.outsideRadicalStrokes);
        stmt.bindLong(5, entity.strokeCount);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                stmt.bindString(textIndexes[i], texts[i]);
            }
        }
        // common_flag has ordinal 10, so it binds at parameter 11; the two blobs follow at 12 and
        // 13 and are bound only when present.
        stmt.bindLong(11, entity.commonFlag);
        if (entity.detailData != null) {
            stmt.bindBlob(12, entity.detailData);
        }
        if (entity.simpleDetailData != null) {
            stmt.bindBlob(13, entity.simpleDetailData);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CharacterInfo entity) {
        // Wraps the raw SQLite statement so both bindValues variants share the binding above.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Void updateKeyAfterInsert(CharacterInfo entity, long rowId) {
        // Without a key there is nothing to copy back from the new row id.
        return null;
    }

    @Override
    public Void getKey(CharacterInfo entity) {
        return null;
    }

    @Override
    public boolean hasKey(CharacterInfo entity) {
        // Matches getKey and readKey returning null: no entity ever has a key.
        return false;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
