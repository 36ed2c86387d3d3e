package com.fennovo.studio.bean;

import java.util.List;

/**
 * The sites API's answer to getAllSitesData (Gson): the sites and the time they last changed.
 * Posted on EventBus once saved, so the home screens reload their sites.
 */
public class RequestSiteInfo {
    private List<WebsiteBean> sites;
    private long updateTime;

    public List<WebsiteBean> getSites() {
        return sites;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
