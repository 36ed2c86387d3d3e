package com.fennovo.studio.database;

import android.content.Context;

import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.dao.WebsiteBeanDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored sites (WebsiteBeanDao): every site the sites API knows, each with the user's choice
 * whether it shows on the home grid.
 */
public class WebsiteDbManager {
    private static volatile WebsiteDbManager instance;
    private final Context context;

    private WebsiteDbManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WebsiteDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WebsiteDbManager.class) {
                if (instance == null) {
                    instance = new WebsiteDbManager(context);
                }
            }
        }
        return instance;
    }

    /** Opens the database if the application has not opened it yet. */
    public void initDbHelper() {
        if (DatabaseHelper.getDaoSession() == null) {
            DatabaseHelper.init(context);
        }
    }

    private WebsiteBeanDao dao() {
        initDbHelper();
        return DatabaseHelper.getDaoSession().getWebsiteBeanDao();
    }

    /**
     * Stores the sites as the API sent them. A site already stored keeps the user's choice; a new
     * site shows on the grid when it is a default site.
     */
    public synchronized void saveAll(List<WebsiteBean> sites) {
        WebsiteBeanDao dao = dao();
        for (WebsiteBean site : sites) {
            WebsiteBean stored = site.getId() == null ? null : dao.load(site.getId());
            site.setSelect(stored != null ? stored.isSelect() : site.getIsDefault() == 1);
        }
        dao.insertOrReplaceInTx(sites);
    }

    /** Inserts the site, or replaces the stored one with the same id. */
    public synchronized void insertWebsite(WebsiteBean site) {
        dao().insertOrReplace(site);
    }

    /** Every stored site, default sites first, then by title. */
    public ArrayList<WebsiteBean> queryAll() {
        return new ArrayList<>(dao().queryBuilder()
                .orderDesc(WebsiteBeanDao.Properties.IsDefault)
                .orderAsc(WebsiteBeanDao.Properties.Title)
                .list());
    }

    /** The sites chosen for the home grid, in the order of queryAll. */
    public ArrayList<WebsiteBean> querySelected() {
        return new ArrayList<>(dao().queryBuilder()
                .where(WebsiteBeanDao.Properties.Select.eq(true))
                .orderDesc(WebsiteBeanDao.Properties.IsDefault)
                .orderAsc(WebsiteBeanDao.Properties.Title)
                .list());
    }
}
