/*
 * Keeps the local site list and per-site scripts in step with a remote API through asynchronous
 * OkHttp calls. checkForUpdate sends the last stored update time and, when the reply's status is
 * true, calls fetchAllSites, which saves the sites, posts them on EventBus and stores the new
 * update time for the next check. fetchNeedUpdateSites sends the first stored script's update time
 * and calls fetchSiteScript for each returned name, which writes the script to a private file and
 * saves its record. Every request carries a timestamp and a signature over a fixed prefix joined
 * to that same timestamp.
 */
package com.fennovo.studio.website;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.bean.RequestSiteInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.SignatureUtil;
import com.logging.core.DebugLog;
import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WebsiteSync {

    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile WebsiteSync instance;
    /**
     * Both endpoints can be overridden through default SharedPreferences and are read once, when
     * the instance is built.
     */
    private final String primaryUrl = PreferenceManager.getDefaultSharedPreferences(sharkApplication.appContext)
            .getString("sites_api_primary_url", "http://www.service.example/mobilePlatform/kvMobileApi.php");
    private final String backupUrl = PreferenceManager.getDefaultSharedPreferences(sharkApplication.appContext)
            .getString("sites_api_backup_url", "http://service.example/mobilePlatform/kvMobileApi.php");
    private OkHttpClient httpClient;
    /**
     * Every request is built from this URL; it starts as the backup endpoint and nothing in this
     * class reassigns it.
     */
    private String apiUrl;
    private WebsiteDbManager websiteDb;
    private PrefStore prefs;

    public WebsiteSync() {
        okhttp3.logging.HttpLoggingInterceptor interceptor = new okhttp3.logging.HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain without printing requests or bodies.
        interceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);

        // Ten-second connect, read and write timeouts; a timeout ends in onFailure, which only
        // logs.
        this.httpClient = new OkHttpClient().newBuilder()
                .addInterceptor(interceptor)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();
        this.apiUrl = backupUrl;
        websiteDb = WebsiteDbManager.getInstance(sharkApplication.appContext);
        prefs = new PrefStore(sharkApplication.appContext);
    }

    public static WebsiteSync getInstance() {
        if (instance == null) {
            synchronized (WebsiteSync.class) {
                if (instance == null) {
                    instance = new WebsiteSync();
                }
            }
        }
        return instance;
    }

    public void checkForUpdate() {
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        urlBuilder.addQueryParameter("type", "getIsNeedUpdate");

        // The last saved sync time, 0 before the first successful fetchAllSites, lets the server
        // decide whether anything changed.
        urlBuilder.addQueryParameter("lasttime", "" + prefs.getLong("key_website_updatetime", 0L));

        long currTime = System.currentTimeMillis();

        urlBuilder.addQueryParameter("timestamp", "" + currTime);

        // The signed text pairs a fixed prefix with the exact timestamp sent above, so both must
        // come from the same currTime.
        String secret = "YOUR_SIGNATURE_SALT-" + currTime;
        urlBuilder.addQueryParameter("signature", SignatureUtil.sign(secret));

        builder.url(urlBuilder.build());

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Error responses are closed and dropped here; there is no retry and no switch to
                // the other endpoint.
                if (!response.isSuccessful()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    response.close();
                    return;
                }
                try {
                    // Expects a JSON object with a boolean status field; this callback runs on an
                    // OkHttp worker thread, so fetchAllSites is enqueued from there.
                    boolean isHaveUpdate = new com.google.gson.Gson().fromJson(response.body().string(), JsonObject.class).get("status").getAsBoolean();
                    DebugLog.debug("isHaveUpdate  " + isHaveUpdate);
                    if (isHaveUpdate)
                        fetchAllSites();
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchAllSites() {
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        urlBuilder.addQueryParameter("type", "getAllSitesData");

        long timestamp = System.currentTimeMillis();

        urlBuilder.addQueryParameter("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.addQueryParameter("signature", SignatureUtil.sign(secret));

        builder.url(urlBuilder.build());

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    response.close();
                    return;
                }
                try {
                    RequestSiteInfo siteInfo = new com.google.gson.Gson().fromJson(response.body().string(), RequestSiteInfo.class);

                    // A missing or empty site list changes nothing, including the stored update
                    // time, so the next check asks again from the old time.
                    if (siteInfo != null && siteInfo.getSites() != null && siteInfo.getSites().size() > 0) {
                        for (WebsiteBean bean : siteInfo.getSites()) {
                            if (bean.getIsDefault() == 1){
                                bean.setDefault(true);
                                // On the www host, the site urls get a "www." prefix as well
                                if (apiUrl.equals(primaryUrl)) {
                                    String[] homeUrlParts = bean.getHomeUrl().split("//");
                                    bean.setHomeUrl(homeUrlParts[0] + "//www." + homeUrlParts[1]);
                                    String[] matchUrlParts = bean.getMatchUrl().split("//");
                                    bean.setMatchUrl(matchUrlParts[0] + "//www." + matchUrlParts[1]);
                                }
                            }

                            // The id is the name's hash code, so the same site name gets the same
                            // id on every sync.
                            bean.setId(Long.valueOf(bean.getName().hashCode()));
                        }

                        // Save first, then notify subscribers, then record the server's update
                        // time; the event is posted from the network thread.
                        websiteDb.saveAll(siteInfo.getSites());
                        EventBus.getDefault().post(siteInfo);
                        prefs.putLong("key_website_updatetime", siteInfo.getUpdateTime());
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchNeedUpdateSites() {
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        urlBuilder.addQueryParameter("type", "getNeedUpdateSites");
        ScriptDbManager scriptDb = ScriptDbManager.getInstance(sharkApplication.appContext);
        List<JsInfo> list = scriptDb.queryAll();
        long lastUpdateTime = 0;

        if (list != null && list.size() > 0) {
            // Only the first row's update time is sent, and 0 when no scripts are stored yet.
            lastUpdateTime = list.get(0).getUpdateTime();
        }
        urlBuilder.addQueryParameter("lasttime", "" + lastUpdateTime);
        long timestamp = System.currentTimeMillis();

        urlBuilder.addQueryParameter("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.addQueryParameter("signature", SignatureUtil.sign(secret));

        builder.url(urlBuilder.build());

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    response.close();
                    return;
                }
                try {
                    // The reply is parsed as a JSON array of JsInfo; each entry contributes only
                    // its name, and each name starts its own fetchSiteScript request.
                    Type listType = new com.google.gson.reflect.TypeToken<ArrayList<JsInfo>>() {
                    }.getType();
                    List<JsInfo> infos = new com.google.gson.Gson().fromJson(response.body().string(), listType);

                    if (infos != null && infos.size() > 0) {
                        for (JsInfo info : infos) {
                            DebugLog.debug(info.toString());
                            fetchSiteScript(info.getName());
                        }
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchSiteScript(String name) {
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        urlBuilder.addQueryParameter("type", "getSitesScript");

        urlBuilder.addQueryParameter("name", name);

        long timestamp = System.currentTimeMillis();

        urlBuilder.addQueryParameter("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.addQueryParameter("signature", SignatureUtil.sign(secret));

        builder.url(urlBuilder.build());

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug("onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    response.close();

                    return;
                }
                try {
                    // The script is written to a private file named by FileNames.toFileName before
                    // the record is saved; a failed write is only logged, so the record is saved
                    // either way.
                    JsInfo info = new com.google.gson.Gson().fromJson(response.body().string(), JsInfo.class);

                    if (info != null) {
                        writeToFile(info.getScript(), info.getName());
                        // As with sites, the id is the name's hash code, so a re-fetched script
                        // keeps its id.
                        info.setId(Long.valueOf(info.getName().hashCode()));
                        ScriptDbManager scriptDb = ScriptDbManager.getInstance(sharkApplication.appContext);
                        scriptDb.save(info);
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void writeToFile(String data, String name) {

        OutputStreamWriter outputStreamWriter = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name with the new script.
            outputStreamWriter = new OutputStreamWriter(sharkApplication.appContext.openFileOutput(FileNames.toFileName(name), Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            // Closing in finally releases the file even when the write throws, and closing also
            // flushes the written text.
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Returns the whole file with every line ended by a newline; a missing or unreadable file
     * gives an empty string.
     */
    public String readFile(String fileName) {
        String ret = "";

        try {
            InputStream inputStream = sharkApplication.appContext.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line endings, so a CR LF line comes back ending in a single LF,
                // and a final LF is added even if the file had none.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }
}
