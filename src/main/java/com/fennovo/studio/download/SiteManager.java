package com.fennovo.studio.download;

import android.content.Context;

import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.database.WebsiteDbManager;

import java.util.ArrayList;

/**
 * The tiles of the home grid: the sites chosen in AddSitesActivity (stored by WebsiteDbManager),
 * then the "addsites" tile, then "placeholder" tiles that fill the last row of the three-column
 * grid, whose first tile spans two columns. getSites() always returns the same list, which
 * loadSites() and updateSelectedSites() refill in place.
 */
public class SiteManager {
    private static final int COLUMNS = 3;
    private static volatile SiteManager instance;
    private final Context context;
    private final ArrayList<WebsiteBean> sites = new ArrayList<>();

    private SiteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SiteManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SiteManager.class) {
                if (instance == null) {
                    instance = new SiteManager(context);
                }
            }
        }
        return instance;
    }

    public ArrayList<WebsiteBean> getSites() {
        return sites;
    }

    /** Refills the tiles from the stored sites. */
    public void loadSites() {
        sites.clear();
        sites.addAll(WebsiteDbManager.getInstance(context).querySelected());

        WebsiteBean addSites = new WebsiteBean("addsites", "");
        addSites.setIconName("ic_add_sites");
        addSites.setTitleColor("#00000000");
        addSites.setBgColor("#E0E0E0");
        sites.add(addSites);

        // the first tile takes two cells, so the grid holds sites.size() + 1 cells
        int cells = sites.size() + 1;
        int padding = (COLUMNS - cells % COLUMNS) % COLUMNS;
        for (int i = 0; i < padding; i++) {
            WebsiteBean placeholder = new WebsiteBean("placeholder" + i, "");
            placeholder.setTitleColor("#00000000");
            placeholder.setBgColor("#F5F5F5");
            placeholder.setIconName("ic_placeholder");
            sites.add(placeholder);
        }
    }

    /** The chosen sites changed: refills the tiles. */
    public void updateSelectedSites() {
        loadSites();
    }
}
