/*
 * Ties the schema together for greenDAO. SCHEMA_VERSION 1000 is passed both to the open helper and
 * to the master. createAllTables and dropAllTables run each DAO's static DDL in turn, and the
 * constructor registers both DAO classes so that newSession can build a DaoSession from their
 * configs. BaseOpenHelper creates all tables on a fresh database. DevOpenHelper handles a version
 * change by dropping and recreating the tables, which loses the stored rows.
 */
package org.norneto.zhuanti.db;

import android.content.Context;
import android.util.Log;

public class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1000;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        BushouInfoDao.createTable(db, ifNotExists);
        CharacterInfoDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        BushouInfoDao.dropTable(db, ifExists);
        CharacterInfoDao.dropTable(db, ifExists);
    }
    
    public static abstract class BaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public BaseOpenHelper(Context context, String name) {
            // SQLiteOpenHelper compares this version with the one stored in the database to choose
            // between onCreate and onUpgrade.
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses false, meaning no IF NOT EXISTS, because onCreate runs only for a database that
            // has no schema yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends BaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS and then recreates through onCreate(db), so a subclass that
            // overrides onCreate(db) decides whether any tables come back.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // These registrations fill daoConfigMap, which newSession hands to DaoSession, so a DAO
        // not registered here has no config there.
        registerDaoClass(BushouInfoDao.class);
        registerDaoClass(CharacterInfoDao.class);
    }
    
    public DaoSession newSession() {
        // The no-argument form uses Session identity scope; the overload below lets the caller
        // choose another IdentityScopeType.
        return new DaoSession(db, org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
