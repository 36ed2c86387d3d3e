/*
 * Chooses which UpdateChecker the app uses and keeps the update configuration it is based on.
 * getUpdater consults two static flags, then the main config cached in SharedPreferences,
 * refreshing it through fetchRemoteConfig, which parses a remote XML file and stores UpdateConfig
 * and WsConfig as packed strings; createUpdater then picks the checker. startDownload runs a
 * checker's startUpdate on a new thread while the downloading flag is set, and installApk hands
 * the APK path that UpdateChecker saved to the package installer.
 */
package com.fennovo.studio.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateManager {
    private volatile static boolean downloading = false;
    private volatile static boolean checking =false;
    /** Setting that holds the update config address; its default is the address below. */
    public static final String CONFIG_URL_KEY = "update_config_url";

    private static boolean isNotApplicable(Context context,UpdateConfig config){
        // Applicable only if the uppercased locale country appears in config.country or the list
        // contains ALL, and the device SDK is at least sdkVersion; e.g. locale us on SDK 21
        // against "US,CN" and "16" is applicable.
        String country = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
        int sdkVersion = Integer.valueOf(config.sdkVersion);
        return Build.VERSION.SDK_INT<sdkVersion|| !(config.country.contains(country)||config.country.contains("ALL"));
    }

    public static void installApk(Context context){
        String path = UpdateChecker.getSavedApkPath(context);
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(context, "com.fennovo.fac.fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** Records the version of the stored update config as the one the user has been shown. */
    public static void markUpdateSeen(Context context) {
        // With no cached WS config the packed string is empty, parse leaves version null, and null
        // is what gets written.
        WsConfig wsConfig = new WsConfig();
        wsConfig.parse(loadPref(context, "WS_CONFIG"));
        context.getSharedPreferences("com.wondershare.update.manager", Context.MODE_PRIVATE).edit()
                .putString("SEEN_VERSION", wsConfig.version)
                .apply();
    }

    public static void startDownload(final Context context, final UpdateChecker checker) {
        // The flag is set before the thread starts, so a getUpdater call in between already
        // returns UpdatingChecker; it is cleared only after startUpdate, including any install
        // launch, returns.
        downloading = true;
        new Thread() {
            @Override
            public void run() {
                checker.startUpdate(context);
                downloading = false;
            }
        }.start();
    }

    public static UpdateChecker getUpdater(Context context) {
        UpdateChecker updater;
        if(checking){
            updater = new NoUpdateChecker();
        }else if(downloading){
            updater = new UpdatingChecker();
        }else {
            UpdateConfig config = loadMainConfig(context);

            // A missing cached config or one on the WS channel triggers a network fetch, so this
            // call can block on I/O; if the fetch fails the cached config, possibly null, is used
            // as it is.
            if (config == null || config.channel.equals("WS")) {
                if (fetchRemoteConfig(context)) {
                    config = loadMainConfig(context);
                }
            }

            updater = createUpdater(context,config);
        }
        return updater;
    }

    private static UpdateConfig loadMainConfig(Context context){
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.parse(loadPref(context, "MAIN_CONFIG"));
        if (!updateConfig.isValid()) {
            return null;
        } else {
            return updateConfig;
        }
    }

    private static UpdateChecker createUpdater(Context context,UpdateConfig config){
        UpdateChecker updater;
        // No valid config gives ErrorUpdateChecker; every other path defaults to NoUpdateChecker,
        // and only the WS channel with a valid cached WsConfig yields WsUpdateChecker.
        if (config == null) {
            updater = new ErrorUpdateChecker();
        } else if (isNotApplicable(context, config)) {
            updater = new NoUpdateChecker();
        } else {
            updater = new NoUpdateChecker();
            if (config.channel.equals("WS")) {
                WsConfig wsConfig = new WsConfig();
                wsConfig.parse(loadPref(context, "WS_CONFIG"));
                if (wsConfig.isValid()) {
                    updater = new WsUpdateChecker(wsConfig);
                }
            } else if (config.channel.equals("FIR")) {
                // FIR channel is not supported.
            }
        }
        return updater;
    }

    private static boolean fetchRemoteConfig(Context context) {
        boolean result = false;
        InputStream in = null;
        try {
            // The config address comes from default preferences under CONFIG_URL_KEY, falling back
            // to the built-in address.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(CONFIG_URL_KEY, "https://resource.update.example/002/193/sharkUpdate.xml"));
            in = url.openStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            Element elem = doc.getDocumentElement();

            if (null == elem) {
                return false;
            }

            String interval = getTagValue(elem, "UpateInterval");
            String channel = getTagValue(elem, "Channel");
            String country = getTagValue(elem, "Country");
            String sdk = getTagValue(elem, "SDK");

            UpdateConfig updateConfig = new UpdateConfig(interval,channel,country,sdk);
            Log.i("test",updateConfig.toString());


            String version = getTagValue(elem, "Version");
            String whatsNew = getLocalizedValue(context,elem);
            String apkUrl = getTagValue(elem,"Url");
            String md5 = getTagValue(elem,"Md5");
            String versionName = getTagValue(elem,"VersionName");
            String forceUpdate = getTagValue(elem,"ForceUpdate");

            WsConfig wsConfig = new WsConfig(version,whatsNew,apkUrl,md5,versionName);
            Log.i("test",wsConfig.toString());

            // Both configs are persisted only when both validate, and only then does this return
            // true; parse and network errors return false and leave the old cache in place.
            if(updateConfig.isValid()&&wsConfig.isValid()){
                result = true;
                saveConfig(context, updateConfig, wsConfig,forceUpdate);
            }

        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static String getLocalizedValue(Context context,Element elem){
        String language = context.getResources().getConfiguration().locale.getLanguage().toUpperCase();
        // The uppercased language code is the tag name, e.g. locale de looks for DE, falling back
        // to EN; the text of the first match is returned, or null.
        NodeList localized = elem.getElementsByTagName(language);
        if(localized.getLength()==0){
            localized = elem.getElementsByTagName("EN");
        }
        Element first = (Element) localized.item(0);
        if(first!=null&&first.getFirstChild()!=null){
            return first.getFirstChild().getNodeValue();
        }
        return null;
    }

    private static String getTagValue(Element elem,String tagName){
        // getElementsByTagName searches all descendants, so the first matching element anywhere
        // under the root wins; an element with no child yields null.
        Element first = (Element) elem.getElementsByTagName(tagName).item(0);
        if(first!=null&&first.getFirstChild()!=null){
            return first.getFirstChild().getNodeValue();
        }
        return null;
    }

    private static void saveConfig(Context context,UpdateConfig updateConfig,WsConfig wsConfig,String forceUpdate){
        SharedPreferences preferences = context.getSharedPreferences("com.wondershare.update.manager", Context.MODE_PRIVATE);
        // The fetch time, both packed configs and the raw force-update value are written together
        // in one commit.
        preferences.edit()
                .putLong("CONFIG_UPDATE_TIME", System.currentTimeMillis())
                .putString("MAIN_CONFIG", updateConfig.toString())
                .putString("WS_CONFIG", wsConfig.toString())
                .putString("FORCEUPDATE",forceUpdate)
                .commit();
    }

    private static String loadPref(Context context,String key){
        SharedPreferences preferences = context.getSharedPreferences("com.wondershare.update.manager", Context.MODE_PRIVATE);
        return preferences.getString(key,"");
    }

    public static boolean isForceUpdate(Context context){
        boolean res;
        String forceUpdate = loadPref(context,"FORCEUPDATE");
        // Only the value 2 means forced; 1, an empty stored value and anything else mean not
        // forced.
        if(forceUpdate.equals("1")){
            res = false;
        }else if(forceUpdate.equals("2")){
            res = true;
        }else {
            res = false;
        }
        return res;
    }
}
