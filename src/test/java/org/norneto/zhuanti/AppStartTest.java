/*
 * Checks that app start leaves the bundled dictionary copied to dict.db and readable through the
 * DAO session. It also checks that running onCreate again over the existing copy still finds a row
 * that was written to the file directly.
 */
package org.norneto.zhuanti;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.zhuanti.db.CharacterInfoDao;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void copiesTheDictionaryOnceAndKeepsTheCopy() throws Exception {
        ZhuantiApp app = ZhuantiApp.getInstance();
        File copy = app.getDatabasePath("dict.db");
        assertTrue(copy.exists());
        CharacterInfoDao dao = app.getDaoSession().getCharacterInfoDao();
        // The test expects code point 0x798F to map to 福.
        assertEquals("福", dao.queryBuilder().where(CharacterInfoDao.Properties.CodePoint.eq(0x798F)).unique().getCharacter());

        // The session's connection is closed first, so the raw SQLite handle below is the only one
        // writing the file.
        app.getDaoSession().getDatabase().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("_id", 9999);
        row.put("bihua", 1);
        row.put("bushou", "一");
        row.put("sort", 1);
        db.insert("bushou", null, row);
        db.close();

        // Runs startup again over the modified copy; exactly one row with radical 一 must then be
        // found.
        app.onCreate();
        assertEquals(1, app.getDaoSession().getBushouInfoDao().queryBuilder()
                .where(org.norneto.zhuanti.db.BushouInfoDao.Properties.bushou.eq("一")).count());
    }
}
