package org.norneto.zhuanti.db;

import java.util.Map;

public class DaoSession extends org.a.a.c_2 {

    private final org.a.a.c.a_2 bushouInfoDaoConfig;
    private final org.a.a.c.a_2 characterInfoDaoConfig;

    private final BushouInfoDao bushouInfoDao;
    private final CharacterInfoDao characterInfoDao;

    public DaoSession(org.a.a.a.a_2 db, org.a.a.b.d type, Map<Class<? extends org.a.a.a_2<?, ?>>, org.a.a.c.a_2> daoConfigMap) {
        super(db);

        // Map.get returns null for an unregistered class, so this line would throw; each DAO gets
        // the session type on its config.
        bushouInfoDaoConfig = daoConfigMap.get(BushouInfoDao.class).a();
        bushouInfoDaoConfig.a(type);

        characterInfoDaoConfig = daoConfigMap.get(CharacterInfoDao.class).a();
        characterInfoDaoConfig.a(type);

        bushouInfoDao = new BushouInfoDao(bushouInfoDaoConfig, this);
        characterInfoDao = new CharacterInfoDao(characterInfoDaoConfig, this);

        // Maps each entity class to its DAO for the session.
        a(RadicalInfo.class, bushouInfoDao);
        a(CharacterInfo.class, characterInfoDao);
    }
    
    public BushouInfoDao getBushouInfoDao() {
        return bushouInfoDao;
    }

    public CharacterInfoDao getCharacterInfoDao() {
        return characterInfoDao;
    }

}
