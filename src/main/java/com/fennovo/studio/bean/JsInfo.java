package com.fennovo.studio.bean;

/**
 * A site script as the sites API describes it (Gson, field names as JSON names): its name, its
 * text and the time it last changed. JsInfoDao stores the name and time; the text lives in the
 * private file that WebsiteSync writes.
 */
public class JsInfo {
    private Long id;
    private String name;
    private String script;
    private long updateTime;

    public JsInfo() {
    }

    public JsInfo(Long id, String name, long updateTime) {
        this.id = id;
        this.name = name;
        this.updateTime = updateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "JsInfo{id=" + id + ", name=" + name + ", updateTime=" + updateTime + "}";
    }
}
