/*
 * Builds the greenDAO session for the app's three entity DAOs: the constructor clones each DAO's
 * config from the supplied map, gives each clone an identity scope of the requested type, creates
 * the DAO around it and registers it for its entity class. The getters then hand out those same
 * DAO instances for the life of the session.
 */
package com.fennovo.studio.dao;

import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.bean.WebsiteBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAOs of the app's entities.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig jsInfoDaoConfig;
    private final DaoConfig tasksManagerModelDaoConfig;
    private final DaoConfig websiteBeanDaoConfig;

    private final JsInfoDao jsInfoDao;
    private final TasksManagerModelDao tasksManagerModelDao;
    private final WebsiteBeanDao websiteBeanDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each config is cloned before its identity scope is set, so the scope belongs to this
        // session and the map entry stays untouched; a missing map entry fails here with a
        // NullPointerException.
        jsInfoDaoConfig = daoConfigMap.get(JsInfoDao.class).clone();
        jsInfoDaoConfig.initIdentityScope(type);

        tasksManagerModelDaoConfig = daoConfigMap.get(TasksManagerModelDao.class).clone();
        tasksManagerModelDaoConfig.initIdentityScope(type);

        websiteBeanDaoConfig = daoConfigMap.get(WebsiteBeanDao.class).clone();
        websiteBeanDaoConfig.initIdentityScope(type);

        jsInfoDao = new JsInfoDao(jsInfoDaoConfig, this);
        tasksManagerModelDao = new TasksManagerModelDao(tasksManagerModelDaoConfig, this);
        websiteBeanDao = new WebsiteBeanDao(websiteBeanDaoConfig, this);

        registerDao(JsInfo.class, jsInfoDao);
        // Entity classes map to DAOs here, so DownloadInfo entities go through
        // TasksManagerModelDao.
        registerDao(DownloadInfo.class, tasksManagerModelDao);
        registerDao(WebsiteBean.class, websiteBeanDao);
    }

    public JsInfoDao getJsInfoDao() {
        return jsInfoDao;
    }

    public TasksManagerModelDao getTasksManagerModelDao() {
        return tasksManagerModelDao;
    }

    public WebsiteBeanDao getWebsiteBeanDao() {
        return websiteBeanDao;
    }

}
