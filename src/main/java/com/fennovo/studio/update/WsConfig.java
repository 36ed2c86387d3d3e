/*
 * Holds one published update (version code, release notes, APK URL, MD5 digest, version name) and
 * packs it into an "@"-separated string, mirroring UpdateConfig.
 */
package com.fennovo.studio.update;

import android.text.TextUtils;

public class WsConfig {
    String version;
    String whatsNew;
    String url;
    String md5;
    String versionName;

    public WsConfig(String version,String whatsNew,String apkUrl,String md5,String versionName){
        this.version = version;
        this.whatsNew = whatsNew;
        this.url = apkUrl;
        this.md5 = md5;
        this.versionName = versionName;
    }

    public WsConfig(){

    }

    @Override
    public String toString(){
        return version+"@"+whatsNew+"@"+url +"@"+md5+"@" +versionName;
    }

    /**
     * Needs at least five parts; input that is shorter or has no "@" leaves the fields as they
     * were.
     */
    public void parse(String packed){
        if(packed!=null){
            if(packed.contains("@")){
                String[] arr = packed.split("@");
                if(arr.length>=5){
                    version = arr[0];
                    whatsNew = arr[1];
                    url = arr[2];
                    md5 = arr[3];
                    versionName = arr[4];
                }
            }
        }
    }

    /**
     * versionName is not checked, so a config without it still counts as valid.
     */
    public boolean isValid(){
        return isNotEmpty(version)&&isNotEmpty(whatsNew)&&isNotEmpty(url)&&isNotEmpty(md5);
    }

    private boolean isNotEmpty(String data){
        return !TextUtils.isEmpty(data);
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public String getVersionName() {
        return versionName;
    }
}
