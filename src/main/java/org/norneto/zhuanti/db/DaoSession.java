/*
 * Gives one session its own DAO instances. The constructor clones each registered DaoConfig, sets
 * the clone's identity scope to the requested type, builds the DAO on the clone, and registers
 * that DAO under its entity class. Cloning keeps identity caches per session rather than sharing
 * them through the master's map.
 */
package org.norneto.zhuanti.db;

import java.util.Map;

public class DaoSession extends org.greenrobot.greendao.AbstractDaoSession {

    private final org.greenrobot.greendao.internal.DaoConfig bushouInfoDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig characterInfoDaoConfig;

    private final BushouInfoDao bushouInfoDao;
    private final CharacterInfoDao characterInfoDao;

    public DaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType type, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig> daoConfigMap) {
        super(db);

        // Map.get returns null for a DAO class that DaoMaster did not register, and clone would
        // then throw a NullPointerException.
        bushouInfoDaoConfig = daoConfigMap.get(BushouInfoDao.class).clone();
        bushouInfoDaoConfig.initIdentityScope(type);

        characterInfoDaoConfig = daoConfigMap.get(CharacterInfoDao.class).clone();
        characterInfoDaoConfig.initIdentityScope(type);

        bushouInfoDao = new BushouInfoDao(bushouInfoDaoConfig, this);
        characterInfoDao = new CharacterInfoDao(characterInfoDaoConfig, this);

        // RadicalInfo is served by BushouInfoDao, so lookups by entity class resolve to the bushou
        // table.
        registerDao(RadicalInfo.class, bushouInfoDao);
        registerDao(CharacterInfo.class, characterInfoDao);
    }
    
    public BushouInfoDao getBushouInfoDao() {
        return bushouInfoDao;
    }

    public CharacterInfoDao getCharacterInfoDao() {
        return characterInfoDao;
    }

}
