/*
 * Holds the main update settings (interval, channel, country list, minimum SDK) and packs them
 * into one "@"-separated string for storage and back.
 */
package com.fennovo.studio.update;

import android.text.TextUtils;

public class UpdateConfig {
    String interval;
    String channel;
    String country;
    String sdkVersion;

    public UpdateConfig(String interval, String channel, String country,  String sdkVersion){
        this.interval = interval;
        this.channel = channel;
        this.country = country;
        this.sdkVersion = sdkVersion;
    }

    public UpdateConfig(){

    }

    @Override
    public String toString(){
        return interval+"@"+channel+"@"+country+"@"+sdkVersion;
    }

    /**
     * Input without "@" or with fewer than four parts leaves the fields unchanged; e.g.
     * "24@WS@US,CN@16" sets interval 24, channel WS, country US,CN and sdkVersion 16. String.split
     * drops trailing empty parts, so "24@WS@US@" is ignored.
     */
    public void parse(String packed){
        if(packed!=null){
            if(packed.contains("@")){
                String[] arr = packed.split("@");
                if(arr.length>=4){
                    interval = arr[0];
                    channel = arr[1];
                    country = arr[2];
                    sdkVersion = arr[3];
                }
            }
        }
    }

    public boolean isValid(){
        return isNotEmpty(interval) &&isNotEmpty(channel)&&isNotEmpty(country)&&isNotEmpty(sdkVersion);
    }

    private boolean isNotEmpty(String data){
        return !TextUtils.isEmpty(data);
    }
}
