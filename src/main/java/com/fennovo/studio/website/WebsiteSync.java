package com.fennovo.studio.website;

import a.e;
import a.f;
import a.r;
import a.u;
import a.x;
import a.z;

import android.content.Context;
import android.util.Log;

import com.google.a.m;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.bean.RequestSiteInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.util.AppLog;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.SignatureUtil;
import org.greenrobot.eventbus.c_2;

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

    private static volatile WebsiteSync instance;
    private final String primaryUrl = "http://www.service.example/mobilePlatform/kvMobileApi.php";
    private final String backupUrl = "http://service.example/mobilePlatform/kvMobileApi.php";
    private u httpClient;
    private String apiUrl;
    private WebsiteDbManager websiteDb;
    private PrefStore prefs;

    public WebsiteSync() {
        a.b.a_2 interceptor = new a.b.a_2();
        interceptor.a(a.b.a_2.a_3.NONE);

        this.httpClient = new u().x()
                .a(interceptor)
                .a(10L, TimeUnit.SECONDS)
                .b(10L, TimeUnit.SECONDS)
                .c(10L, TimeUnit.SECONDS)
                .a();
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
        x.a_2 builder = new x.a_2();
        r.a_2 urlBuilder = r.e(apiUrl).n();
        urlBuilder.a("type", "getIsNeedUpdate");

        urlBuilder.a("lasttime", "" + prefs.getLong("key_website_updatetime", 0L));

        long currTime = System.currentTimeMillis();

        urlBuilder.a("timestamp", "" + currTime);

        String secret = "YOUR_SIGNATURE_SALT-" + currTime;
        urlBuilder.a("signature", SignatureUtil.sign(secret));

        builder.a(urlBuilder.c());

        httpClient.a(builder.b()).a(new f() {
            @Override
            public void a(e call, IOException e) {
                AppLog.log("onFailure");
            }

            @Override
            public void a(e call, z response) throws IOException {

                if (!response.c()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    return;
                }
                try {
                    boolean isHaveUpdate = new com.google.a.e().a(response.g().e(), m.class).a("status").f();
                    AppLog.log("isHaveUpdate  " + isHaveUpdate);
                    if (isHaveUpdate)
                        fetchAllSites();
                } catch (com.google.a.r e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchAllSites() {
        x.a_2 builder = new x.a_2();
        r.a_2 urlBuilder = r.e(apiUrl).n();
        urlBuilder.a("type", "getAllSitesData");

        long timestamp = System.currentTimeMillis();

        urlBuilder.a("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.a("signature", SignatureUtil.sign(secret));

        builder.a(urlBuilder.c());

        httpClient.a(builder.b()).a(new f() {
            @Override
            public void a(e call, IOException e) {
                AppLog.log("onFailure");
            }

            @Override
            public void a(e call, z response) throws IOException {
                if (!response.c()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    return;
                }
                try {
                    RequestSiteInfo siteInfo = new com.google.a.e().a(response.g().e(), RequestSiteInfo.class);

                    if (siteInfo != null && siteInfo.getSites() != null && siteInfo.getSites().size() > 0) {
                        for (WebsiteBean bean : siteInfo.getSites()) {
                            if (bean.getIsDefault() == 1){
                                bean.setDefault(true);
                                // On the www host, the site urls get a "www." prefix as well
                                if (apiUrl.equals(primaryUrl)) {
                                    String[] groupS = bean.getHomeUrl().split("//");
                                    bean.setHomeUrl(groupS[0] + "//www." + groupS[1]);
                                    String[] deapliearS = bean.getMatchUrl().split("//");
                                    bean.setMatchUrl(groupS[0] + "//www." + deapliearS[1]);
                                }
                            }

                            bean.setId(Long.valueOf(bean.getName().hashCode()));
                        }

                        websiteDb.saveAll(siteInfo.getSites());
                        c_2.a().d(siteInfo);
                        prefs.putLong("key_website_updatetime", siteInfo.getUpdateTime());
                    }
                } catch (com.google.a.r e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchNeedUpdateSites() {
        x.a_2 builder = new x.a_2();
        r.a_2 urlBuilder = r.e(apiUrl).n();
        urlBuilder.a("type", "getNeedUpdateSites");
        ScriptDbManager scriptDb = ScriptDbManager.getInstance(sharkApplication.appContext);
        List<JsInfo> list = scriptDb.queryAll();
        long lastUpdateTime = 0;

        if (list != null && list.size() > 0) {
            lastUpdateTime = list.get(0).getUpdateTime();
        }
        urlBuilder.a("lasttime", "" + lastUpdateTime);
        long timestamp = System.currentTimeMillis();

        urlBuilder.a("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.a("signature", SignatureUtil.sign(secret));

        builder.a(urlBuilder.c());

        httpClient.a(builder.b()).a(new f() {
            @Override
            public void a(e call, IOException e) {
                AppLog.log("onFailure");
            }

            @Override
            public void a(e call, z response) throws IOException {
                if (!response.c()) {
                    Log.e("MediaApp", "Unexpected code " + response);
                    return;
                }
                try {
                    Type listType = new com.google.a.c.a_2<ArrayList<JsInfo>>() {
                    }.b();
                    List<JsInfo> infos = new com.google.a.e().a(response.g().e(), listType);

                    if (infos != null && infos.size() > 0) {
                        for (JsInfo info : infos) {
                            AppLog.log(info.toString());
                            fetchSiteScript(info.getName());
                        }
                    }
                } catch (com.google.a.r e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchSiteScript(String name) {
        x.a_2 builder = new x.a_2();
        r.a_2 urlBuilder = r.e(apiUrl).n();
        urlBuilder.a("type", "getSitesScript");

        urlBuilder.a("name", name);

        long timestamp = System.currentTimeMillis();

        urlBuilder.a("timestamp", "" + timestamp);

        String secret = "YOUR_SIGNATURE_SALT-" + timestamp;
        urlBuilder.a("signature", SignatureUtil.sign(secret));

        builder.a(urlBuilder.c());

        httpClient.a(builder.b()).a(new f() {
            @Override
            public void a(e call, IOException e) {
                AppLog.log("onFailure");
            }

            @Override
            public void a(e call, z response) throws IOException {
                if (!response.c()) {
                    Log.e("MediaApp", "Unexpected code " + response);

                    return;
                }
                try {
                    JsInfo info = new com.google.a.e().a(response.g().e(), JsInfo.class);

                    if (info != null) {
                        writeToFile(info.getScript(), info.getName());
                        info.setId(Long.valueOf(info.getName().hashCode()));
                        ScriptDbManager scriptDb = ScriptDbManager.getInstance(sharkApplication.appContext);
                        scriptDb.save(info);
                    }
                } catch (com.google.a.r e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void writeToFile(String data, String name) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(sharkApplication.appContext.openFileOutput(FileNames.toFileName(name), Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public String readFile(String fileName) {
        String ret = "";

        try {
            InputStream inputStream = sharkApplication.appContext.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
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
