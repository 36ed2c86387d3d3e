/*
 * Carries one site between Gson, the greenDAO store and intents. writeToParcel writes the 15
 * fields in a fixed order, and the Parcel constructor reads them back in that same order; a change
 * to one must be made to both. Equality and hashing use only name and url, so beans loaded
 * separately, with different ids, titles or icons, still match in List.contains or remove.
 */
package com.fennovo.studio.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A site of the home grid: read from the sites API (Gson, field names as JSON names), stored by
 * WebsiteBeanDao and handed to WebViewActivity under "key_website_bean". Two beans are equal when
 * they name the same site (name and url), so List.contains/remove find a site loaded elsewhere.
 */
public class WebsiteBean implements Parcelable {
    /**
     * Boxed so a bean not yet stored can hold null; the parcel marks that case with a flag byte.
     */
    private Long id;
    private String title;
    private String url;
    private String name;
    private int isDefault;
    private String homeUrl;
    private String matchUrl;
    /**
     * Whether the site is chosen for the home grid; it travels in the parcel as one byte.
     */
    private boolean select;
    private String icon;
    private String iconSmall;
    private String iconName;
    private String titleColor;
    private String titleColorName;
    private String bgColor;
    private String bgColorName;

    /**
     * Leaves every field null or zero; name and url both null then, so equals matches any other
     * bean with both null.
     */
    public WebsiteBean() {
    }

    /**
     * Sets only title and url; name stays null, so this bean equals only beans with the same url
     * and a null name.
     */
    public WebsiteBean(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public WebsiteBean(Long id, String title, String url, String name, int isDefault, String homeUrl,
                       String matchUrl, boolean select, String icon, String iconSmall, String iconName,
                       String titleColor, String titleColorName, String bgColor, String bgColorName) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.name = name;
        this.isDefault = isDefault;
        this.homeUrl = homeUrl;
        this.matchUrl = matchUrl;
        this.select = select;
        this.icon = icon;
        this.iconSmall = iconSmall;
        this.iconName = iconName;
        this.titleColor = titleColor;
        this.titleColorName = titleColorName;
        this.bgColor = bgColor;
        this.bgColorName = bgColorName;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch shifts every
     * later field.
     */
    protected WebsiteBean(Parcel in) {
        // A leading byte of 0 means the id was null; any other value means a long follows.
        id = in.readByte() == 0 ? null : in.readLong();
        title = in.readString();
        url = in.readString();
        name = in.readString();
        isDefault = in.readInt();
        homeUrl = in.readString();
        matchUrl = in.readString();
        // A nonzero byte reads as true, matching the 1 or 0 written for select.
        select = in.readByte() != 0;
        icon = in.readString();
        iconSmall = in.readString();
        iconName = in.readString();
        titleColor = in.readString();
        titleColorName = in.readString();
        bgColor = in.readString();
        bgColorName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the null flag first, because a Parcel long cannot carry null.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeInt(isDefault);
        dest.writeString(homeUrl);
        dest.writeString(matchUrl);
        dest.writeByte((byte) (select ? 1 : 0));
        dest.writeString(icon);
        dest.writeString(iconSmall);
        dest.writeString(iconName);
        dest.writeString(titleColor);
        dest.writeString(titleColorName);
        dest.writeString(bgColor);
        dest.writeString(bgColorName);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild beans, including arrays of them.
     */
    public static final Creator<WebsiteBean> CREATOR = new Creator<WebsiteBean>() {
        @Override
        public WebsiteBean createFromParcel(Parcel in) {
            return new WebsiteBean(in);
        }

        @Override
        public WebsiteBean[] newArray(int size) {
            return new WebsiteBean[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 when the site is one of the sites shown by default, else 0. */
    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Stores true as 1 and false as 0, the int form that getIsDefault returns.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault ? 1 : 0;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getMatchUrl() {
        return matchUrl;
    }

    public void setMatchUrl(String matchUrl) {
        this.matchUrl = matchUrl;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconSmall() {
        return iconSmall;
    }

    public void setIconSmall(String iconSmall) {
        this.iconSmall = iconSmall;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getTitleColorName() {
        return titleColorName;
    }

    public void setTitleColorName(String titleColorName) {
        this.titleColorName = titleColorName;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getBgColorName() {
        return bgColorName;
    }

    public void setBgColorName(String bgColorName) {
        this.bgColorName = bgColorName;
    }

    /**
     * id, title, icons, colors and select are ignored, so the same site with a changed title still
     * counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebsiteBean)) {
            return false;
        }
        WebsiteBean other = (WebsiteBean) o;
        return same(name, other.name) && same(url, other.url);
    }

    /**
     * Null-safe: two nulls are equal, and a null never equals a string.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal beans hash alike. Example: name "a" (hash
        // 97) and url null give 31 * 97 + 0 = 3007; both null give 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (url == null ? 0 : url.hashCode());
    }

    @Override
    public String toString() {
        // Lists only id, name, title, url, isDefault and select; the icon and color fields are
        // left out.
        return "WebsiteBean{id=" + id + ", name=" + name + ", title=" + title + ", url=" + url
                + ", isDefault=" + isDefault + ", select=" + select + "}";
    }
}
