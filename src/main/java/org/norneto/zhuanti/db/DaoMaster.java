package org.norneto.zhuanti.db;

import android.content.Context;
import android.util.Log;

public class DaoMaster extends org.a.a.b_2 {
    /**
     * Passed to the open helper; raising it makes DevOpenHelper drop both tables and lose their
     * rows.
     */
    public static final int SCHEMA_VERSION = 1000;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.a.a.a.a_2 db, boolean ifNotExists) {
        BushouInfoDao.createTable(db, ifNotExists);
        CharacterInfoDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.a.a.a.a_2 db, boolean ifExists) {
        BushouInfoDao.dropTable(db, ifExists);
        CharacterInfoDao.dropTable(db, ifExists);
    }
    
    public static abstract class BaseOpenHelper extends org.a.a.a.b_2 {
        public BaseOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void a(org.a.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false: the tables must not exist yet, or CREATE TABLE fails.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends BaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void a(org.a.a.a.a_2 db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS and then recreates through a(db), so a subclass that overrides
            // a(db) decides whether any tables come back.
            dropAllTables(db, true);
            a(db);
        }
    }

    public DaoMaster(org.a.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks up configs by these classes, so every DAO it builds must be registered
        // here.
        a(BushouInfoDao.class);
        a(CharacterInfoDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(a, org.a.a.b.d.Session, c);
    }
    
}
